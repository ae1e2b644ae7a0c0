/*
 * Declares one callback that receives an image URL together with its Bitmap.
 */
package cn.elvalia.weiboc.util;

import android.graphics.Bitmap;

public interface ProfileImageCacheCallback {
	/**
	 * 图片缓存回调效果接口的定义
	 * */
	public void refresh(String url, Bitmap bitmap);

}
