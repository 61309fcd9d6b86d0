/*
 * Runs a console check of the authentication service using fixed good and bad credentials. It
 * registers the log factory and an AuthenticationImpl instance with FactoryAccess, then logs in
 * five times and keeps the returned session keys, validates those keys plus altered and made-up
 * tokens, logs one session out and validates again twice. Each case prints whether its outcome
 * matched the expected one; nothing is asserted and the process does not fail on a mismatch. The
 * helper methods fetch the service from FactoryAccess, so registration must come first.
 */
package com.hp.asi.core.impl.authenticate;

import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.impl.logging.LogFactoryImpl;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.util.Encryptor;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class TestDriver {
    /**
     * The success cases expect this username and password pair to be accepted by the configured
     * login module; the bad pair is expected to be rejected.
     */
    private static final String GOOD_USERNAME1 = "admin";
    private static final String GOOD_PASSWORD1 = "good";

    private static final String BAD_USERNAME1 = "administrator";
    private static final String BAD_PASSWORD1 = "bad";

    public static void main(String [] args) {
        FactoryAccess factoryAccess = FactoryAccess.getInstance();
        factoryAccess.registerFactory(LogFactoryImpl.getInstance());
        Authentication auth = AuthenticationImpl.getInstance(false);
        factoryAccess.registerAuthentication(auth);

        // Both success cases use the same credentials, so each later check shows whether the two
        // logins yield separately usable keys.
        String goodSessionKey1 = testAuthenticationLogin("Success Login Test Case 1",
                        GOOD_USERNAME1, GOOD_PASSWORD1, true);
        String goodSessionKey2 = testAuthenticationLogin("Success Login Test Case 2",
                        GOOD_USERNAME1, GOOD_PASSWORD1, true);
        String badSessionKey1 = testAuthenticationLogin("Failure Login Test Case 1",
                        BAD_USERNAME1, GOOD_PASSWORD1, false);
        String badSessionKey2 = testAuthenticationLogin("Failure Login Test Case 2",
                        GOOD_USERNAME1, BAD_PASSWORD1, false);
        String invalidSessionKey1 = testAuthenticationLogin("Failure Login Test Case 3",
                        BAD_USERNAME1, BAD_PASSWORD1, false);

        testAuthenticationValid("Success Valid Test Case 1", goodSessionKey1, true);
        testAuthenticationValid("Success Valid Test Case 2", goodSessionKey2, true);
        testAuthenticationValid("Failure Valid Test Case 1", badSessionKey1, false);
        testAuthenticationValid("Failure Valid Test Case 2", badSessionKey2, false);
        testAuthenticationValid("Failure Valid Test Case 3", invalidSessionKey1, false);
        // Appending text to a real key must fail, so validation has to match the whole key rather
        // than a prefix.
        testAuthenticationValid("Failure Valid Test Case 4", goodSessionKey1 + "blah", false);
        testAuthenticationValid("Failure Valid Test Case 5", "JustSomeString", false);

        // Only the first good key is ended; the null and unknown keys are passed to confirm logout
        // returns normally for input that names no session.
        auth.logout(goodSessionKey1);
        auth.logout(null);
        auth.logout("SomeRandomString");

        // After logout the first key must be rejected while the second stays valid, showing logout
        // ends only the session it names.
        testAuthenticationValid("Success Logout Test Case 1", goodSessionKey1, false);
        testAuthenticationValid("Success Logout Test Case 2", goodSessionKey2, true);
        testAuthenticationValid("Failure Valid Test Case 1", badSessionKey1, false);
        testAuthenticationValid("Failure Valid Test Case 2", "JustSomeString", false);

        // The same checks run a second time to confirm the logged-out state persists and the
        // surviving session stays usable across repeated validation.
        testAuthenticationValid("Success Logout Test Case 3", goodSessionKey1, false);
        testAuthenticationValid("Success Logout Test Case 4", goodSessionKey2, true);
        testAuthenticationValid("Failure Valid Test Case 3", badSessionKey1, false);
        testAuthenticationValid("Failure Valid Test Case 4", "JustSomeString", false);
    }

    /**
     * Encrypts the plain password before login and returns the session key, or null when login
     * fails or encryption throws; the key is returned even when the case did not pass.
     */
    private static String testAuthenticationLogin (String testName, String username,
                    String password, boolean result) {

        try {
            Authentication auth = FactoryAccess.getInstance().getAuthentication();

            if (password != null) {
                Encryptor encryptor = Encryptor.getInstance();
                password = encryptor.encrypt(password);
            }

            String sessionKey = auth.login(username, password);

            // A case passes when the presence of a key matches the expectation; for example an
            // expected success that returns null prints false.
            boolean passed;
            if (result && sessionKey != null) {
                passed = true;
            } else if (!result && sessionKey == null) {
                passed = true;
            } else {
                passed = false;
            }

            System.out.println("Pass? " + passed + ", Key=" + sessionKey + ", Test="
                            + testName);
            return sessionKey;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void testAuthenticationValid (String testName, String token, boolean result) {
        Authentication auth = FactoryAccess.getInstance().getAuthentication();
        // validateToken gives back a username for a live session and null otherwise; the pass rule
        // below compares only that presence with the expected result.
        String validUser = auth.validateToken(token);

        boolean passed;
        if (result && validUser != null) {
            passed = true;
        } else if (!result && validUser == null) {
            passed = true;
        } else {
            passed = false;
        }

        System.out.println("Pass? " + passed + ", Key=" + token + ", Test=" + testName);

    }
}
