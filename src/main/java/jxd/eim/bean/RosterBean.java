package jxd.eim.bean;

/**
 * The user's roster entry (Api.getFriendData, BaseApplication.get/setMyRosterBean); Gson target.
 */
public class RosterBean {
}
