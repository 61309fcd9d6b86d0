/*
 * Wraps the Encryptor singleton so callers get a string back without handling
 * GeneralSecurityException. On such a failure, the error is logged and null is returned.
 */
package com.hp.asi.core.util;

import com.hp.asi.core.api.common.Severity;

import java.security.GeneralSecurityException;

public class EncryptDecryptHelepr {
	
	public static String getEncryptedString(String plainText) {
		String encyptedString = null;
		try {			
			encyptedString = Encryptor.getInstance().encrypt(plainText);		 
		} catch (GeneralSecurityException e) {
			String rd_dmErrorMessage = "Error occurred while decrypting the string value " + encyptedString;
			LoggingHelper.log(Severity.ERROR, rd_dmErrorMessage, null, null);
		}
		return encyptedString;
	}

	/**
	 * Only GeneralSecurityException is caught, so runtime exceptions from Encryptor reach the
	 * caller.
	 */
	public static String getDecryptedString( String encryptedString) {
		String decyptedString = null;
		try {
			decyptedString = Encryptor.getInstance().decrypt(encryptedString);
		} catch (GeneralSecurityException e) {
			String rd_dmErrorMessage = "Error occurred while decrypting the string value " + encryptedString;
			LoggingHelper.log(Severity.ERROR, rd_dmErrorMessage, null, null);
		}
		return decyptedString;
	}

}
