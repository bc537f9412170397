/*
 * Enumerates the initial, attach-result and final success or failure states.
 */
package org.fenvavia.nsq;

/**
 * ADHOC呼叫 或者 VOIP电话注册状态
 */
public enum SessionState {
    INIT,
    ATTACH_DEFAUT_ERRO,
    ATTACH_MAIN_CHANNEL_NOT_EXIST,
    ATTACH_PASSWORD_ERRO,
    ATTACH_SUCCEED,
    SUCCEED,
    DISUCCEED;
}
