/*
 * Holds one comment on a microblog post as plain public fields, built by create from a
 * bravelio.Comment returned by the service. create copies the comment id, author id, nick and
 * portrait, time, text, the parent post's id, author and content, and the paging cursor id. It
 * stamps the owner with the signed-in user's id from WeiboConApplication. The src* fields are
 * never set by create and stay null.
 */
package cn.elvalia.weiboc.data;

import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.util.ConfigUtil;

import java.util.Date;

import bravelio.User;

public class Comment {
    
    public String commentid;
    public boolean isVip;
    public String commentuid;
    public String commentnick;
    public String commentportrait;
    public Date createdAt;
    public String commentcontent;
    public String mblogid;
    public String mbloguid;
    public String mblognick;
    public String mblogcontent;
    public String srcid;
    public String srcuid;
    public String srcnick;
    public String srccontent;
    public String cursor_id;
    public String owner;
    
    public String getOwner() {
        return owner;
    }
    
    public void setOwner(String owner) {
        this.owner = owner;
    }
    
    public static Comment create(bravelio.Comment comment) {
        Comment comm = new Comment();
        User comment_user = comment.getUser();
        comm.commentid = comment.getId() + "";
        comm.owner = WeiboConApplication.getMyselfId();
        comm.commentuid = comment_user.getId();
        // Under the "wangyi" account type the nick comes from getName; every other type uses
        // getScreenName.
        if("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)) {
            comm.commentnick = comment_user.getName();
        } else {
            comm.commentnick = comment_user.getScreenName();
        }
        // The portrait stays null when the author has no profile image URL.
        if(comment_user.getProfileImageURL() != null) {
            comm.commentportrait = comment_user.getProfileImageURL().toString();
        }
        comm.createdAt = comment.getCreatedAt();
        comm.commentcontent = comment.getText();
        comm.mblogid = comment.getMblogId();
        comm.mbloguid = comment.getMblogUid();
        comm.mblognick = comment.getMblogNike();
        comm.mblogcontent = comment.getMblogContent();
        comm.cursor_id = comment.getCursor_id();
        // isVip mirrors the author's verified flag.
        if(comment.getUser() != null) {
            comm.isVip = comment.getUser().isVerified();
        }
        return comm;
    }
    
}
