/*
 * A plain user name and password pair, which AccountService stores under a service name.
 */
package com.galrotec.web;

public class Account {
	private String userName = null;
	private String password = null;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
