/*
 * Parcelable account record with plain getters and setters. The private Parcel constructor reads
 * the fields in exactly the order writeToParcel writes them: four strings, the icon bytes, the
 * channel, the login time, the user type, the tweet text and picture, then the tweet time. Dates
 * go through writeDate and readDate, so a null date survives the trip.
 */
package cn.elvalia.weiboc.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One bound account: id, OAuth token and secret, name, icon and channel ("sina", "qq", "sohu",
 * "wangyi"), plus its latest tweet for display. Every field travels through a Parcel.
 */
public class UserToken implements Parcelable {

    private String user_id;
    private String token;
    private String secret;
    private String userName;
    /**
     * Raw image bytes as stored; nothing here decodes them.
     */
    private byte[] icon;
    private String channel;
    private Date loginTime;
    private int userType;
    private String tweetTxt;
    private String tweetImg;
    private Date tweetTime;

    public UserToken() {
    }

    /**
     * Used only by CREATOR. Any change to the field order here must be mirrored in writeToParcel,
     * or values land in the wrong fields.
     */
    private UserToken(Parcel in) {
        user_id = in.readString();
        token = in.readString();
        secret = in.readString();
        userName = in.readString();
        // createByteArray returns null when writeByteArray was given null, so an account without
        // an icon still has none after the trip.
        icon = in.createByteArray();
        channel = in.readString();
        loginTime = readDate(in);
        userType = in.readInt();
        tweetTxt = in.readString();
        tweetImg = in.readString();
        tweetTime = readDate(in);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_id);
        dest.writeString(token);
        dest.writeString(secret);
        dest.writeString(userName);
        dest.writeByteArray(icon);
        dest.writeString(channel);
        writeDate(dest, loginTime);
        dest.writeInt(userType);
        dest.writeString(tweetTxt);
        dest.writeString(tweetImg);
        writeDate(dest, tweetTime);
    }

    /**
     * Writes a lone 0 flag for null, or a 1 flag followed by the milliseconds; a date at 5000 ms
     * becomes 1, then 5000.
     */
    private static void writeDate(Parcel dest, Date d) {
        dest.writeInt(d == null ? 0 : 1);
        if (d != null) {
            dest.writeLong(d.getTime());
        }
    }

    /**
     * Reads the flag first and the long only when the flag is non-zero, which keeps the Parcel
     * position in step with writeDate.
     */
    private static Date readDate(Parcel in) {
        return in.readInt() == 0 ? null : new Date(in.readLong());
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UserToken> CREATOR = new Parcelable.Creator<UserToken>() {
        public UserToken createFromParcel(Parcel in) {
            return new UserToken(in);
        }

        public UserToken[] newArray(int size) {
            return new UserToken[size];
        }
    };

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getTweetTxt() {
        return tweetTxt;
    }

    public void setTweetTxt(String tweetTxt) {
        this.tweetTxt = tweetTxt;
    }

    public String getTweetImg() {
        return tweetImg;
    }

    public void setTweetImg(String tweetImg) {
        this.tweetImg = tweetImg;
    }

    public Date getTweetTime() {
        return tweetTime;
    }

    public void setTweetTime(Date tweetTime) {
        this.tweetTime = tweetTime;
    }
}
