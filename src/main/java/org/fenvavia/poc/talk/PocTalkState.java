package org.fenvavia.poc.talk;

/**
 * TBCP协议对讲状态
 * NONE：无效状态
 * IDLE：空闲状态
 * TAKEN：真正要发送语音数据，但还没有拿到granted消息
 * GRANTED：已经拿到granted消息可以发送语音了
 */
public enum PocTalkState {
    /**
     * NONE is the invalid state, kept separate from IDLE.
     */
    NONE,
    IDLE,
    TAKEN,
    GRANTED;
}
