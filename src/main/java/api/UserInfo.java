package api;

/**
 * The portal user that attach() logs into the talk module.
 */
public class UserInfo {
    /**
     * All five fields go into the login's "tokenjwt" argument. The user code also names the
     * account.
     */
    public String mOrgId = "";
    public String mOrgName = "";
    public String mUserCode = "";
    public String mUserName = "";
    public String mMobilePhone = "";
}
