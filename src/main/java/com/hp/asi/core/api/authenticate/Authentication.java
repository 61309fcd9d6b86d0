package com.hp.asi.core.api.authenticate;

import com.hp.asi.core.api.common.NotAuthenticatedException;

/**
 * Logs users in and out and checks the session tokens handed out at login.
 */
public interface Authentication
{
    /**
     * @return the session token, or null if the user name and password are not accepted
     */
    public String login(String username, String password);

    public void logout(String sessionToken);

    /**
     * @return the user name the token belongs to, or null if the token is not valid
     */
    public String validateToken(String sessionToken);

    /**
     * @return a new token for the same user, or null
     */
    public String cloneSession(String sessionToken);

    public void closeClonedSession(String sessionToken);

    public String getAdminUsername();

    public void modifyAdminPassword(String sessionToken, String oldPassword, String newPassword)
        throws NotAuthenticatedException, ChangePasswordFailedException;

    public void addOrModifyUserPassword(String sessionToken, String targetUserId, String newPassword)
        throws NotAuthenticatedException, ChangePasswordFailedException;

    public void removeUser(String sessionToken, String targetUserId)
        throws NotAuthenticatedException, RemoveUserFailedException;
}
