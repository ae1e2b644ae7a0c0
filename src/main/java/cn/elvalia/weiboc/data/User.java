/*
 * Mutable user record with public fields. create copies the API user's profile, counts and follow
 * state, but not url or isProtected, which keep null and false.
 */
package cn.elvalia.weiboc.data;

/**
 * App-side user, a row of the local "userinfo" table (see UserInfoDatabase). Built from an API
 * user by create, or from a row by UserInfoTable.parseCursor.
 */
public class User {

    public String id;
    public String name;
    public String screenName;
    public String location;
    public String description;
    public String profileImageUrl;
    public String url;
    public boolean isProtected;
    public int followersCount;
    public int friendsCount;
    public int favoritesCount;
    public int statusesCount;
    public String lastStatus;
    public boolean isFollowing;
    public boolean verified;

    /**
     * favoritesCount comes from getFavouritesCount and lastStatus from the API user's status text;
     * u must not be null.
     */
    public static User create(bravelio.User u) {
        User user = new User();
        user.id = u.getId();
        user.name = u.getName();
        user.screenName = u.getScreenName();
        user.location = u.getLocation();
        user.description = u.getDescription();
        user.profileImageUrl = u.getProfileImageUrl();
        user.followersCount = u.getFollowersCount();
        user.friendsCount = u.getFriendsCount();
        user.favoritesCount = u.getFavouritesCount();
        user.statusesCount = u.getStatusesCount();
        user.lastStatus = u.getStatusText();
        user.isFollowing = u.isFollowing();
        user.verified = u.isVerified();
        return user;
    }
}
