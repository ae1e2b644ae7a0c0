/*
 * Base record for a displayed message, with all fields public and unchecked; Dm extends it and its
 * create fills id, owner, text, createdAt, screenName, userId and profileImageUrl.
 */
package cn.elvalia.weiboc.data;

import java.util.Date;

public class Message {

    public String id;
    public String owner;
    public String text;
    public String userId;
    public String profileImageUrl;
    public Date createdAt;
    public String screenName;
    public String name;
    public String favorited;
    public String truncated;
    public String inReplyToStatusId;
    public String inReplyToUserId;
    public String inReplyToScreenName;
    public String thumbnail_pic;
    public String original_pic;
    public String bmiddle_pic;
    
}
