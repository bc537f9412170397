/*
 * notify takes a long, so it overloads rather than overrides Object's final notify().
 */
package org.fenvavia.poc.talk;

public interface PocListenDecisionObserver {
    public void notify(long dataLen);
}
