/*
 * Registration lifecycle states: INIT, two transitional states, and their two outcomes.
 */
package org.fenvavia.poc.register;

public enum RegState{
    INIT,
    REGISTERING,
    UNREGISTERING,
    REGISTERED,
    UNREGISTERED,
}
