package jxd.eim.bean;

/**
 * The JSON document of the legacy GET tasks (CheckTask, TokenTask); Gson target.
 */
public class JsonRootBean {
}
