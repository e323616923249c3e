package com.lanvavio.util;

import com.lanvavio.assistant.Utils;

/**
 * The input rules checked on the device before a request is sent.
 */
public class Validator {

	public static boolean validatePassword(String password) {
		return Utils.validatePassword(password);
	}

	public static boolean validateEmail(String email) {
		return email != null && email.trim().matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}
}
