package com.garrafen.mobile.core.bo;

/**
 * The client device as sent with a request (Request.getClient(), MobileRequest/MobileResponse);
 * Gson-serialised.
 */
public class MobileClient {
}
