/*
 * Holds one user entry as a mutable record: name strings, three avatar strings, an intro, an int
 * sex code, a link string and two int ids, plus three nested holders for counters and two pairs of
 * relation values. No method checks or derives anything, so each getter returns the field exactly
 * as last set. Unset fields keep Java defaults of 0 or null. The nested holders are stored by
 * reference, not copied, so whoever set them and whoever reads them share one instance.
 */
package com.android.shuguotalk_lib.message.data;

public final class Follower {

    private int followId;
    private String firstLetter;
    private String displayName;
    private String uName;
    private String rName;
    private String avatarBig;
    private String avatarMiddle;
    private String avatarSmall;
    private String intro;
    private int sex;
    /**
     * Null until setCountInfo is called, so callers of getCountInfo must check it before reading
     * any counter.
     */
    private CountInfo countInfo;
    private FollowState followState;
    private UnionState unionState;
    private String spaceUrl;
    private int uid;

    public String getAvatarBig() {
        return avatarBig;
    }

    public String getAvatarMiddle() {
        return avatarMiddle;
    }

    public String getAvatarSmall() {
        return avatarSmall;
    }

    /**
     * Returns the stored instance itself, so changing a counter through it changes what this
     * Follower reports as well.
     */
    public CountInfo getCountInfo() {
        return countInfo;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public int getFollowId() {
        return followId;
    }

    public FollowState getFollowState() {
        return followState;
    }

    public String getIntro() {
        return intro;
    }

    public int getSex() {
        return sex;
    }

    public String getSpaceUrl() {
        return spaceUrl;
    }

    public int getUid() {
        return uid;
    }

    public UnionState getUnionState() {
        return unionState;
    }

    /**
     * The lowercase r after get follows the field name rName as written; getuName, setrName and
     * setuName follow the same pattern.
     */
    public String getrName() {
        return rName;
    }

    public String getuName() {
        return uName;
    }

    public void setAvatarBig(String avatarBig) {
        this.avatarBig = avatarBig;
    }

    public void setAvatarMiddle(String avatarMiddle) {
        this.avatarMiddle = avatarMiddle;
    }

    public void setAvatarSmall(String avatarSmall) {
        this.avatarSmall = avatarSmall;
    }

    public void setCountInfo(CountInfo countInfo) {
        this.countInfo = countInfo;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public void setFollowId(int followId) {
        this.followId = followId;
    }

    public void setFollowState(FollowState followState) {
        this.followState = followState;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    /**
     * Any int is accepted; no range or meaning is enforced for the sex code here.
     */
    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setSpaceUrl(String spaceUrl) {
        this.spaceUrl = spaceUrl;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setUnionState(UnionState unionState) {
        this.unionState = unionState;
    }

    public void setrName(String rName) {
        this.rName = rName;
    }

    public void setuName(String uName) {
        this.uName = uName;
    }

    /**
     * Holds seven int counters, all 0 until set; setters accept negative values too, since nothing
     * checks them.
     */
    public static final class CountInfo {
        private int favoriteCount;
        private int feedCount;
        private int followerCount;
        private int followingCount;
        /**
         * An int like its sibling counters; nothing here ties it to a unit or range.
         */
        private int loginErrorTime;
        private int newFollowerCount;
        private int weiboCount;

        public int getFavoriteCount() {
            return favoriteCount;
        }

        public int getFeedCount() {
            return feedCount;
        }

        public int getFollowerCount() {
            return followerCount;
        }

        public int getFollowingCount() {
            return followingCount;
        }

        public int getLoginErrorTime() {
            return loginErrorTime;
        }

        public int getNewFollowerCount() {
            return newFollowerCount;
        }

        public int getWeiboCount() {
            return weiboCount;
        }

        public void setFavoriteCount(int favoriteCount) {
            this.favoriteCount = favoriteCount;
        }

        public void setFeedCount(int feedCount) {
            this.feedCount = feedCount;
        }

        public void setFollowerCount(int followerCount) {
            this.followerCount = followerCount;
        }

        public void setFollowingCount(int followingCount) {
            this.followingCount = followingCount;
        }

        public void setLoginErrorTime(int loginErrorTime) {
            this.loginErrorTime = loginErrorTime;
        }

        public void setNewFollowerCount(int newFollowerCount) {
            this.newFollowerCount = newFollowerCount;
        }

        public void setWeiboCount(int weiboCount) {
            this.weiboCount = weiboCount;
        }
    }

    /**
     * Holds two ints, both 0 until set. This class gives their values no meaning, so what 0 or any
     * other code stands for is up to the callers.
     */
    public static final class FollowState {

        private int follower;
        private int following;

        public int getFollower() {
            return follower;
        }

        public int getFollowing() {
            return following;
        }

        public void setFollower(int follower) {
            this.follower = follower;
        }

        public void setFollowing(int following) {
            this.following = following;
        }
    }

    /**
     * Has the same shape as FollowState but is a separate type with its own pair of ints, so an
     * object of one relation cannot be passed where the other is expected.
     */
    public static final class UnionState {
        private int unioner;
        private int unioning;

        public int getUnioner() {
            return unioner;
        }

        public int getUnioning() {
            return unioning;
        }

        public void setUnioner(int unioner) {
            this.unioner = unioner;
        }

        public void setUnioning(int unioning) {
            this.unioning = unioning;
        }
    }

}
