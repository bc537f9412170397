package jxd.eim.bean;

/**
 * An entry of the plan list that SupePlanTask fetches; Gson target.
 */
public class SupePlanBean {
}
