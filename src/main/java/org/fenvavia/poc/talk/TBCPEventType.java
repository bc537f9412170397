package org.fenvavia.poc.talk;

/**
 * The TBCP event.
 */
public enum TBCPEventType {
    /**
     * 不需要上传 不需要服务器返回
     */
    INIT,
    /**
     * 不需要上传 服务器返回
     */
    LISTENING,
    /**
     * 不需要上传 服务器返回
     */
    TALKING,
    /**
     * 不需要上传 服务器返回
     */
    IDLE,
    /**
     * 上传 不需要服务器返回
     * RequestType包括发起呼叫类型(call_type)和强定请求类型(floor_req)
     * 流程：TAKEN-REQUESTING---granted---->GRANTED
     */
    REQUESTING,
    /**
     * 上传 需要服务器返回
     * 流程：TAKEN-REQUESTING---granted---->GRANTED
     */
    TAKEN,
    /**
     * 不需要上传 服务器返回
     * 流程：TAKEN-REQUESTING---granted---->GRANTED
     */
    GRANTED,
    /**
     * 不需要上传 服务器返回
     * 流程：TAKEN-REQUESTING---granted---->GRANTED  REQUESTING---deny---->GRANTED
     */
    DENY,
    /**
     * 不需要上传 服务器返回
     * 流程：TAKEN-REQUESTING---granted---->GRANTED  REQUESTING---revoke---->GRANTED
     */
    REVOKE;
}
