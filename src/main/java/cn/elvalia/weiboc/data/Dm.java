/*
 * Builds a direct-message record from a bravelio.DirectMessage, adding an isSent flag to the
 * shared Message fields. create takes id, owner, text and time straight from the message. It then
 * picks the shown name, id and avatar by ConfigUtil.currentUserType: for "qq" it uses the sender
 * fields on the message itself, otherwise it uses a User object.
 */
package cn.elvalia.weiboc.data;

import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.Utils;

import bravelio.DirectMessage;
import bravelio.User;

public class Dm extends Message {
    private static final String TAG = "Dm";

    /**
     * 是否发出去的私信
     */
    public boolean isSent;
    
    public static Dm create(DirectMessage directmessage, boolean isSent) {
        Dm dm  = new Dm();
        dm.id = directmessage.getId() + "";
        dm.owner = directmessage.getOwner();
        dm.text = directmessage.getText();
        dm.createdAt = directmessage.getCreatedAt();
        dm.isSent = isSent;
        if("qq".equalsIgnoreCase(ConfigUtil.currentUserType)) {
            dm.screenName = directmessage.getSenderScreenName();
            dm.userId = directmessage.getSenderId();
            dm.profileImageUrl = directmessage.getProfileImageUrl();
        } else if("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)) {
            // For a sent message the recipient is shown, for a received one the sender, so the
            // record always names the other party.
            User user = dm.isSent ? directmessage.getRecipient() : directmessage.getSender();
            // "wangyi" takes getName and the remaining types take getScreenName, both passed
            // through Utils.getSimpleTweetText.
            dm.screenName = Utils.getSimpleTweetText(user.getName());
            dm.userId = user.getId() + "";
            dm.profileImageUrl = user.getProfileImageURL().toString();
        } else {
            User user = dm.isSent ? directmessage.getRecipient() : directmessage.getSender();
            dm.screenName = Utils.getSimpleTweetText(user.getScreenName());
            dm.userId = user.getId() + "";
            dm.profileImageUrl = user.getProfileImageURL().toString();
        }
        return dm;
    }
}
