/*
 * Receives each talk event as a TBCPEventType together with an SSRC held in a long.
 */
package org.fenvavia.poc.talk;

public interface PocTalkObserver {
    void handleTalk(long ssrc, TBCPEventType type);
}
