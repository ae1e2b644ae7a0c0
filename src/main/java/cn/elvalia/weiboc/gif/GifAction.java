/*
 * Callback that receives a GIF parse status flag together with a frame index.
 */
package cn.elvalia.weiboc.gif;

/**
 * 解析gif文件的回调函数
 * 
 */
public interface GifAction {
	public void parseOk(boolean parseStatus, int frameIndex);
}
