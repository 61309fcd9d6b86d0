/*
 * Answers JAAS login callbacks for one fixed username and password given at construction. A login
 * module passes it an array of callbacks; name callbacks get the stored username, password
 * callbacks get the stored password, either decrypted with the shared Encryptor or copied as is,
 * and text-output callbacks are forwarded to the application log. Whether to decrypt is decided by
 * AuthenticationImpl.isPasswordEncrypted() each time handle runs.
 */
package com.hp.asi.core.impl.authenticate;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.util.Encryptor;
import com.hp.asi.core.util.LoggingHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Single-user credential handler which answers name and password callbacks with a
 * provided username and password.
 */
public class SimpleCallbackHandler implements CallbackHandler {

    /** The username used by this handler. */
    private String username;

    /** The password used by this handler. */
    private String encryptedPassword;

    /**
     * Creates a new handler for the given credentials.
     * @param username the username used to respond to username requests
     * @param encryptedPassword the password used to respond to password requests
     */
    SimpleCallbackHandler(String username, String encryptedPassword) {
        this.username = username;
        // Stored unchanged; despite the field name it is decrypted only when the check in handle
        // asks for it.
        this.encryptedPassword = encryptedPassword;
    }

    /** {@inheritDoc} */
    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        char[] password;
        // Decryption happens only when isPasswordEncrypted() returns false; when it returns true
        // the stored string is handed over unchanged. The flag is read once, before the loop, so
        // every password callback in one call is treated alike.
        boolean decryptPassword = !AuthenticationImpl.isPasswordEncrypted();
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(this.username);
            } else if (callback instanceof PasswordCallback) {
                if (decryptPassword) {
                    Encryptor encryptor = Encryptor.getInstance();
                    try {
                        password = encryptor.decrypt(this.encryptedPassword).toCharArray();
                    } catch (GeneralSecurityException e) {
                        // Decryption failures are wrapped because handle may only throw
                        // IOException or UnsupportedCallbackException; the login module sees this
                        // as a failed callback.
                        throw new IOException("Unable to decrypt supplied password", e);
                    }
                } else {
                    password = this.encryptedPassword.toCharArray();
                }
                ((PasswordCallback) callback).setPassword(password);
            } else if (callback instanceof TextOutputCallback) {
                String message = ((TextOutputCallback) callback).getMessage();
                Severity severity = null;
                // Maps the JAAS message type onto the log severity; any type outside the three
                // known constants is logged as a warning.
                switch (((TextOutputCallback) callback).getMessageType()) {
                    case TextOutputCallback.INFORMATION:
                        severity = Severity.INFORMATION;
                        break;
                    case TextOutputCallback.WARNING:
                        severity = Severity.WARNING;
                        break;
                    case TextOutputCallback.ERROR:
                        severity = Severity.ERROR;
                        break;
                    default:
                        severity = Severity.WARNING;
                        break;
                }
                LoggingHelper.log(severity, "JAAS returned message", message, null);
            } else {
                // unrecognized callback
                throw new UnsupportedCallbackException(callback, "Unrecognized callback");
            }
        }
    }
}
