// Stand-in for the native tinyWRAP SIP/media stack (libtinyWRAP.so and its SWIG Java classes): plain Java, no SIP transport.
package org.fenvavia.tinyWRAP;

/** Stand-in for the native tinyWRAP SIP stack class of this name: plain Java, no network. */
public class DDebugCallback {
}
