/*
 * Two values that record whether a message subscription succeeded.
 */
package org.fenvavia.nsq;

/**
 * 消息订阅状态
 */
public enum SubscribeStateType {

    SUBSCRIBE_OK,
    SUBSCRIBE_NO
}
