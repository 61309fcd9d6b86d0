package com.hp.asi.core.impl.authenticate;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.util.LoggingHelper;

import java.security.SecureRandom;
import java.util.Date;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Represents a user login session. This class is thread-safe.
 */
class Session {
    /**
     * The name of the JAAS login configuration entry used to validate credentials.
     */
    private static final String CONTEXT_NAME = "CoreAuthentication";

    /**
     * The name of the key to read in to find the timeout value (in seconds).
     */
    private static final String TIMEOUT_PROPERTY = "Authentication.SessionTimeoutInSeconds";

    /**
     * The length of time after which a session expires from inactivity, in milliseconds.
     */
    private static final long TIMEOUT;

    /*
     * Specify the default timeout of thirty minutes. This is the number of seconds to
     * be used should no setting be identified in the properties file.
     */
    private static final long DEFAULT_TIMEOUT = 30 * 60L;

    /**
     * Source of randomness for session keys.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /*
     * Set the value for the timeout by reading from the properties file.
     * If available, parse to retrieve a number that is read in as seconds,
     * and is then multiplied by 1000 to convert from seconds to milliseconds.
     */
    static {
        String timeoutInSeconds =
            ApplicationConfiguration.getProperty(Session.TIMEOUT_PROPERTY,
                Long.toString(Session.DEFAULT_TIMEOUT));

        long timeoutInSecondsInt;
        try {
            timeoutInSecondsInt = Long.parseLong(timeoutInSeconds);
        } catch (NumberFormatException e) {
            timeoutInSecondsInt = Session.DEFAULT_TIMEOUT;
        }

        TIMEOUT = timeoutInSecondsInt * 1000;
    }

    /**
     * Unique identifier for this session.
     */
    private String sessionKey;

    /**
     * The name of the user to which this session is tied.
     */
    private String username;

    /**
     * The last time the session was used.
     */
    private Date lastAccess;

    /**
     * Tracks session status.
     */
    private boolean isValid;

    /**
     * Authenticates the provided credentials and, if they are valid,
     * creates a new session for the user.
     *
     * This method uses JAAS to handle the credential validation.
     *
     * @param username the username to authenticate
     * @param password the associated password
     * @return a populated <code>Session</code> if authentication succeeded, or <code>null</code>
     * if it failed
     */
    static Session createSession(String username, String password) {
        Session session;
        if (testCredentials(username, password)) {
            session = new Session(username);
        } else {
            session = null;
        }
        return session;
    }

    /**
     * Handles credential validation using JAAS.
     *
     * @param username the username to authenticate
     * @param password the associated password
     * @return <code>true</code> if authentication succeeded, or <code>false</code> if it failed
     */
    private static boolean testCredentials(final String username, final String password) {
        try {
            SimpleCallbackHandler credentials = new SimpleCallbackHandler(username, password);
            LoginContext lc = new LoginContext(Session.CONTEXT_NAME, credentials);
            lc.login();

            // authentication succeeded since no exception was thrown
            String summary = "Authentication Succeeded";
            String description = "User \"" + username + "\" provided a valid password.";
            LoggingHelper.log(Severity.INFORMATION, summary, description, null);
            return true;

        } catch (LoginException e) {
            if (e.getMessage().contains("Missing users.properties file.")) {
                LoggingHelper.logException(Severity.ERROR, "Authentication misconfigured",
                                "Classpath does not include the program directory.", e);
            } else {
                String summary = "Authentication Failed";
                String description = "User \"" + username + "\" provided an invalid password or username.";
                String detail = e.getMessage();
                LoggingHelper.log(Severity.WARNING, summary, description, detail);
            }
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates a populated session object specific to the given username.
     *
     * @param username the username for which a session is being created (cannot be <code>null</code>)
     */
    private Session(String username) {
        this.username = username;
        this.lastAccess = new Date();
        this.sessionKey = this.generateSessionKey();
        this.isValid = true;
    }

    /**
     * Returns the username for this session.
     */
    String getUsername() {
        return username;
    }

    /**
     * Obtain the sessionKey.
     *
     * @return the session key
     */
    String getSessionKey() {
        return sessionKey;
    }

    /**
     * Obtain the time of last access.
     *
     * @return the lastAccess time
     */
    Date getLastAccess() {
        return lastAccess;
    }

    /**
     * Checks whether the <code>Session</code> is still valid and if so updates the time of
     * last access to maintain the session. Once validated, a session will be valid through
     * the end of the validation call but will not be valid for subsequent calls without an
     * update to the time of last access.
     *
     * @return <code>true</code> if the session was successfully validated
     */
    synchronized boolean validate() {
        Date now = new Date();
        if (isValid && (now.getTime() - this.lastAccess.getTime()) <= Session.TIMEOUT) {
            this.lastAccess = now;
            this.isValid= true;
        } else {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Invalidates the session.  Once invalidated, a session stays invalid.
     */
    synchronized void invalidate() {
        this.isValid=false;
    }

    private String generateSessionKey () {
        // Non-negative random value
        long randomNumber = RANDOM.nextLong() & Long.MAX_VALUE;

        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append("SessionKey_");
        keyBuilder.append(this.username);
        keyBuilder.append("_");
        keyBuilder.append(Long.toString(randomNumber));

        return keyBuilder.toString();
    }
}
