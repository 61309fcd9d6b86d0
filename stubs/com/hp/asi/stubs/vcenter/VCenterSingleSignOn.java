/*
 * Stand-in for vCenter single sign-on, the DelegatedAuthentication the service was handed by its
 * host. It knows the users of the vCenter stand-in's inventory (/inventory/vcenter.xml on the class
 * path, <user name="..." password="..."/> elements directly under <inventory>) and keeps the
 * session tokens it has given out in memory.
 */
package com.hp.asi.stubs.vcenter;

import com.hp.asi.core.impl.authenticate.delegated.DelegatedAuthentication;
import com.hp.asi.stubs.Inventory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * Single sign-on over the inventory users. Passwords arrive encrypted with the project's
 * Encryptor, as clients send them; a token is handed out when the decrypted password equals the
 * user's password in the inventory.
 */
public class VCenterSingleSignOn implements DelegatedAuthentication
{
    private static final String INVENTORY = "/inventory/vcenter.xml";

    private static VCenterSingleSignOn instance = null;

    /** user name -> clear-text password, from the inventory */
    private final Map<String, String> users;

    /** token -> user name, for the sessions and cloned sessions given out */
    private final Map<String, String> tokens = new HashMap<String, String>();

    public static synchronized VCenterSingleSignOn getInstance()
    {
        if (instance == null)
        {
            instance = new VCenterSingleSignOn(loadUsers());
        }
        return instance;
    }

    private VCenterSingleSignOn(Map<String, String> users)
    {
        this.users = users;
    }

    private static Map<String, String> loadUsers()
    {
        Map<String, String> users = new HashMap<String, String>();
        for (Element user : Inventory.children(Inventory.load(INVENTORY), "user"))
        {
            users.put(user.getAttribute("name"), user.getAttribute("password"));
        }
        return users;
    }

    /**
     * @return a new session token, or null if the user is unknown or the password is wrong
     */
    @Override
    public synchronized String generateToken(String username, String password)
    {
        if (username == null || !users.containsKey(username) || !Inventory.isPassword(password, users.get(username)))
        {
            return null;
        }
        return newToken(username);
    }

    private String newToken(String username)
    {
        String token = UUID.randomUUID().toString();
        tokens.put(token, username);
        return token;
    }

    /**
     * @return the user name of the session, or null if the token is not a live session
     */
    @Override
    public synchronized String validateToken(String token)
    {
        return tokens.get(token);
    }

    @Override
    public synchronized void invalidateToken(String token)
    {
        tokens.remove(token);
    }

    /**
     * @return a new token for the user of the given session, or null if it is not a live session
     */
    @Override
    public synchronized String cloneSession(String token)
    {
        String username = tokens.get(token);
        if (username == null)
        {
            return null;
        }
        return newToken(username);
    }

    @Override
    public synchronized void closeClonedSession(String token)
    {
        tokens.remove(token);
    }
}
