/*
 * Holds the signed-in user's details in memory. Until setLoggedIn runs, the user counts as logged
 * out, with id 0 and empty strings, and that 0 is what the endpoint classes send as log_ui.
 */
package com.lanvavio.state;

/**
 * The signed-in user as the app keeps it between screens, behind AppConst.userState.
 */
public class UserState {
	private boolean loggedIn = false;
	private long userId = 0L;
	private String userName = "";
	private String userPhoto = "";
	private int hasUserPhoto = 0;
	private String userPhone = "";
	private String sessionId = "";
	private boolean exit = false;
	private int navOn = 0;

	/**
	 * Sets all six login fields together; sessionId, exit and navOn are left as they were.
	 */
	public void setLoggedIn(boolean loggedIn, long userId, String userName, String userPhoto, int hasUserPhoto, String userPhone) {
		this.loggedIn = loggedIn;
		this.userId = userId;
		this.userName = userName;
		this.userPhoto = userPhoto;
		this.hasUserPhoto = hasUserPhoto;
		this.userPhone = userPhone;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public void setSessionId4New(String sessionId) {
		this.sessionId = sessionId;
	}

	public boolean isExit() {
		return exit;
	}

	public void setExit(boolean exit) {
		this.exit = exit;
	}

	public int getNavOn() {
		return navOn;
	}

	public void setNavOn(int navOn) {
		this.navOn = navOn;
	}
}
