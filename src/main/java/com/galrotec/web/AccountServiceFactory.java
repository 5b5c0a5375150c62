package com.galrotec.web;

/**
 * Hands out the one AccountService, loaded from data/accounts.xml on first use.
 */
public class AccountServiceFactory {
	private static AccountService _service = null;

	public static synchronized AccountService getService() {
		if (_service == null) {
			_service = new AccountService();
			_service.load();
		}
		return _service;
	}
}
