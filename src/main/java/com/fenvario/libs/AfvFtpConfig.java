/*
 * Holds the FTP settings AfvFtpAsyncTask reads: host, port, user, password and passive mode for
 * connect, the local folder for downloads with no matching prefix, and whether notifications are
 * shown.
 */
package com.fenvario.libs;

public class AfvFtpConfig {

	private String mHost = "";
	private String mUser = "";
	private String mPassword = "";
	private String mDefaultDirectory = "";
	/**
	 * Stays 0 unless setPort is called; the task passes it to connect as is.
	 */
	private int mPort = 0;
	private boolean mPassiveMode = false;
	/**
	 * On by default, so the task posts notifications unless turned off.
	 */
	private boolean mNotification = true;
	
	public String getHost() {
		return mHost;
	}
	
	public void setHost(String host) {
		this.mHost = host;
	}
	
	public String getUser() {
		return mUser;
	}
	
	public void setUser(String user) {
		this.mUser = user;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public void setPassword(String password) {
		this.mPassword = password;
	}
	
	public String getDefaultDirectory() {
		return mDefaultDirectory;
	}
	
	public void setDefaultDirectory(String defaultDirectory) {
		this.mDefaultDirectory = defaultDirectory;
	}
		
	public int getPort() {
		return mPort;
	}
	
	public void setPort(int port) {
		this.mPort = port;
	}

	public boolean isPassiveMode() {
		return mPassiveMode;
	}

	public void setPassiveMode(boolean passiveMode) {
		this.mPassiveMode = passiveMode;
	}

	public boolean isNotification() {
		return mNotification;
	}

	public void setNotification(boolean notification) {
		this.mNotification = notification;
	}
	
	
	
}
