/*
 * Keeps two in-memory switches, flashlight and night shift, in one shared instance; they are not
 * persisted and start false.
 */
package com.welrovan.os10.instance;

public class SessionData {
	private static SessionData instance = null;

	public boolean isFlashLightTurnOn = false;
	public boolean isNightShiftOn = false;

	public static SessionData getInstance() {
		if (instance == null) {
			instance = new SessionData();
		}
		return instance;
	}
}
