/*
 * Holds integer request state constants: zero for any state, one for a locked token.
 */
package com.tordafen.applet.lpauth;

public class RequestStateCodes {
	public static final int ANY            			= 0;
	public static final int TOKEN_LOCKED            = 1;
}
