package jxd.eim.bean;

/**
 * A user of the sync list (Api.getAllUser, UserInfoTask); Gson target.
 */
public class UserInfoBean {
}
