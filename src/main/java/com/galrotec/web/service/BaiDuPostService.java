package com.galrotec.web.service;

// TEMPORARY: the forum job (issue 6) replaces this with the real service.
public class BaiDuPostService {
	private static BaiDuPostService _instance = null;

	public static BaiDuPostService getInstance() {
		if (_instance == null) {
			_instance = new BaiDuPostService();
		}
		return _instance;
	}

	public boolean login(String username, String password) {
		return false;
	}
}
