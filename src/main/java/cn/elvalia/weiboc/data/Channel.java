/*
 * Plain holder with a getter and a setter for each field. Every field is null until it is set, and
 * nothing here checks or converts the values.
 */
package cn.elvalia.weiboc.data;

/**
 * One channel entry of the channel XML: id, name and picture URL.
 */
public class Channel {

    private String id;
    private String name;
    private String picUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }
}
