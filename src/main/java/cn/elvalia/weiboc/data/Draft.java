/*
 * Plain holder for an unsent post draft with its text, picture reference, channel and save time,
 * tied to userid. DraftTable.parseCursor fills one through the setters and takes userid from the
 * table's _id column.
 */
package cn.elvalia.weiboc.data;

import java.util.Date;

public class Draft {
    
    private String userid;
    private String draft_txt;
    private String draft_pic;
    private String draft_channel;
    private Date draft_time;

    public Draft() {
        super();
    }
    
    /**
     * Arguments are positional strings: text comes before picture and channel before time, so
     * swapping two of them still compiles but stores the values in the wrong fields.
     */
    public Draft(String userid, String draft_txt, String draft_pic,String draft_channel,Date draft_time) {
        super();
        this.userid = userid;
        this.draft_pic = draft_pic;
        this.draft_txt = draft_txt;
        this.draft_time = draft_time;
        this.draft_channel = draft_channel;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getDraft_pic() {
        return draft_pic;
    }

    public void setDraft_pic(String draft_pic) {
        this.draft_pic = draft_pic;
    }

    public String getDraft_txt() {
        return draft_txt;
    }

    public void setDraft_txt(String draft_txt) {
        this.draft_txt = draft_txt;
    }

    public Date getDraft_time() {
        return draft_time;
    }

    public void setDraft_time(Date draft_time) {
        this.draft_time = draft_time;
    }

    public String getDraft_channel() {
        return draft_channel;
    }

    public void setDraft_channel(String draft_channel) {
        this.draft_channel = draft_channel;
    }
    
    
}
