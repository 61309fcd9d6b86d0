/*
 * Stand-in for the properties file JAAS login module of the application server that ran the
 * service (none loads on Java 17). The JAAS entry CoreAuthentication in program/jaas.config names
 * it. It checks a user name and a clear-text password against users.properties (user=password,
 * as ChangePassword stores them), read from the class path on every login so that password changes
 * apply at once.
 */
package com.hp.asi.stubs.auth;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Login module that accepts a user whose password equals the entry of that user in the
 * users.properties file on the class path.
 */
public class PropertiesLoginModule implements LoginModule
{
    private static final String USERS_FILE = "users.properties";

    private CallbackHandler callbackHandler;
    private boolean succeeded = false;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map<String, ?> sharedState, Map<String, ?> options)
    {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public boolean login() throws LoginException
    {
        succeeded = false;
        Properties users = loadUsers();

        NameCallback nameCallback = new NameCallback("Name: ");
        PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
        try
        {
            callbackHandler.handle(new Callback[] { nameCallback, passwordCallback });
        }
        catch (IOException e)
        {
            throw new LoginException("Unable to read the credentials: " + e.getMessage());
        }
        catch (UnsupportedCallbackException e)
        {
            throw new LoginException("Unsupported callback: " + e.getCallback());
        }

        String username = nameCallback.getName();
        char[] password = passwordCallback.getPassword();
        passwordCallback.clearPassword();
        String expected = (username == null) ? null : users.getProperty(username);
        if (expected == null || password == null || !expected.equals(new String(password)))
        {
            throw new FailedLoginException("Invalid user name or password for user \"" + username + "\".");
        }
        succeeded = true;
        return true;
    }

    private Properties loadUsers() throws LoginException
    {
        InputStream in = PropertiesLoginModule.class.getClassLoader().getResourceAsStream(USERS_FILE);
        if (in == null)
        {
            throw new LoginException("Missing users.properties file.");
        }
        Properties users = new Properties();
        try (in)
        {
            users.load(in);
        }
        catch (IOException e)
        {
            throw new LoginException("Unable to read users.properties: " + e.getMessage());
        }
        return users;
    }

    @Override
    public boolean commit() throws LoginException
    {
        return succeeded;
    }

    @Override
    public boolean abort() throws LoginException
    {
        succeeded = false;
        return true;
    }

    @Override
    public boolean logout() throws LoginException
    {
        succeeded = false;
        return true;
    }
}
