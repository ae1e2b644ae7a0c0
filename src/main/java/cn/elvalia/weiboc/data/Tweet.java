/*
 * Converts an API status into the flat form stored in the local status table, and moves that form
 * between components through a Parcel. create reads the status, its user, any reposted original
 * and the optional counts. writeToParcel and CREATOR write and read the fields in one fixed order,
 * and the two must stay in step.
 */
package cn.elvalia.weiboc.data;

import android.os.Parcel;
import android.os.Parcelable;

import cn.elvalia.weiboc.WeiboConApplication;

import java.util.Date;

import bravelio.Count;
import bravelio.Status;
import bravelio.User;

/**
 * One row of the local "status" table (see StatusTable and WeiboConDatabase.makeTweetValues).
 * Parcelable so it can travel in an Intent.
 */
public class Tweet extends Message implements Parcelable {

    public String source;
    public double latitude;
    public double longitude;
    public String cursor_id;
    public String retweet_text;
    public String retweet_count;
    public String comments_count;
    public int vip;
    /**
     * create never sets this, so a new tweet holds 0 until setStatusType is called.
     */
    private int statusType;

    public Tweet() {
    }

    public int getStatusType() {
        return statusType;
    }

    public void setStatusType(int statusType) {
        this.statusType = statusType;
    }

    /**
     * Builds a tweet from an API status. count may be null, which leaves the counts null. For a
     * repost, retweet_text and the inReplyTo status id and screen name come from the original.
     * The columns that are NOT NULL in the table get "" instead of null.
     */
    public static Tweet create(Status status, Count count) {
        Tweet tweet = new Tweet();
        // Concatenation turns the id into its text form for the id column.
        tweet.id = status.getId() + "";
        // owner is the account signed in now, not the author of the status.
        tweet.owner = WeiboConApplication.getMyselfId();
        tweet.text = nz(status.getText());
        tweet.createdAt = status.getCreatedAt();
        tweet.source = nz(status.getSource());
        tweet.favorited = String.valueOf(status.isFavorited());
        tweet.truncated = String.valueOf(status.isTruncated());
        tweet.inReplyToStatusId = status.getInReplyToStatusId();
        tweet.inReplyToUserId = status.getInReplyToUserId();
        tweet.inReplyToScreenName = status.getInReplyToScreenName();
        tweet.thumbnail_pic = status.getThumbnail_pic();
        tweet.bmiddle_pic = status.getBmiddle_pic();
        tweet.original_pic = status.getOriginal_pic();
        tweet.latitude = status.getLatitude();
        tweet.longitude = status.getLongitude();
        tweet.cursor_id = status.getCursor_id();
        User user = status.getUser();
        if (user != null) {
            tweet.userId = nz(user.getId());
            tweet.screenName = nz(user.getScreenName());
            // name is copied as is and may stay null, unlike the other user columns.
            tweet.name = user.getName();
            tweet.profileImageUrl = nz(user.getProfileImageUrl());
            // 1 when the author is verified, otherwise 0; it also stays 0 when the status has no
            // user.
            tweet.vip = user.isVerified() ? 1 : 0;
        } else {
            tweet.userId = "";
            tweet.screenName = "";
            tweet.profileImageUrl = "";
        }
        Status retweeted = status.getRetweetedStatus();
        if (retweeted != null) {
            tweet.retweet_text = retweeted.getText();
            // For a repost, these lines overwrite the reply fields set above with the original's
            // id and author. The original's author replaces the screen name only when that user is
            // present.
            tweet.inReplyToStatusId = retweeted.getId() + "";
            if (retweeted.getUser() != null) {
                tweet.inReplyToScreenName = retweeted.getUser().getScreenName();
            }
        }
        // Without counts, retweet_count and comments_count stay null rather than "0".
        if (count != null) {
            tweet.retweet_count = String.valueOf(count.getRt());
            tweet.comments_count = String.valueOf(count.getComments());
        }
        return tweet;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The order in this array is the read order in createFromParcel. A field that is added or
        // moved must change in both places, or every later field shifts.
        out.writeStringArray(new String[] { id, owner, text, userId, profileImageUrl,
                screenName, name, favorited, truncated, inReplyToStatusId, inReplyToUserId,
                inReplyToScreenName, thumbnail_pic, original_pic, bmiddle_pic, source, cursor_id,
                retweet_text, retweet_count, comments_count });
        // Long.MIN_VALUE marks a missing date, because a Parcel long can't hold null.
        out.writeLong(createdAt == null ? Long.MIN_VALUE : createdAt.getTime());
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeInt(vip);
        out.writeInt(statusType);
    }

    public static final Parcelable.Creator<Tweet> CREATOR = new Parcelable.Creator<Tweet>() {
        public Tweet createFromParcel(Parcel in) {
            Tweet t = new Tweet();
            String[] s = in.createStringArray();
            int i = 0;
            t.id = s[i++];
            t.owner = s[i++];
            t.text = s[i++];
            t.userId = s[i++];
            t.profileImageUrl = s[i++];
            t.screenName = s[i++];
            t.name = s[i++];
            t.favorited = s[i++];
            t.truncated = s[i++];
            t.inReplyToStatusId = s[i++];
            t.inReplyToUserId = s[i++];
            t.inReplyToScreenName = s[i++];
            t.thumbnail_pic = s[i++];
            t.original_pic = s[i++];
            t.bmiddle_pic = s[i++];
            t.source = s[i++];
            t.cursor_id = s[i++];
            t.retweet_text = s[i++];
            t.retweet_count = s[i++];
            t.comments_count = s[i++];
            // Read after the string array, then the two doubles, then the two ints, matching the
            // order of writeToParcel.
            long time = in.readLong();
            t.createdAt = time == Long.MIN_VALUE ? null : new Date(time);
            t.latitude = in.readDouble();
            t.longitude = in.readDouble();
            t.vip = in.readInt();
            t.statusType = in.readInt();
            return t;
        }

        public Tweet[] newArray(int size) {
            return new Tweet[size];
        }
    };
}
