/*
 * Keeps an in-memory table of login sessions keyed by session token and gates password changes and
 * user removal on those tokens. login asks Session to create a session from the credentials and
 * stores it, settling key collisions with any existing entry. validateToken looks a token up,
 * drops it through logout if it no longer validates, and otherwise yields the session's username.
 * The three account operations first resolve the caller through validateToken, then check whether
 * the caller is "admin" or the target user, then call ChangePassword and turn its integer result
 * into a log entry plus either a normal return or a thrown exception. All state lives in one
 * lazily created instance from getInstance; concurrent callers share the map and lock individual
 * Session objects.
 */
package com.hp.asi.core.impl.authenticate;

import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.authenticate.ChangePasswordFailedException;
import com.hp.asi.core.api.authenticate.RemoveUserFailedException;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.util.LoggingHelper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Class that implements the Authentication interface.  It is a singleton class
 */
public class AuthenticationImpl implements Authentication
{
	/**
	 * Upper bound on passes through login. A pass is only repeated when the new key collided with
	 * a session that still validates and was put back, so after 50 such collisions login gives up
	 * and returns null.
	 */
	private static final int MAX_SESSION_CREATE_ATTEMPTS = 50;	

	/**
	 * Created on the first getInstance call and shared by every later one; the static synchronized
	 * method keeps two threads from each creating an instance.
	 */
	private static AuthenticationImpl singleton = null;
	/**
	 * Static and rewritten by every getInstance call, not only the first, so the value passed by
	 * the most recent caller is what isPasswordEncrypted reports.
	 */
	private static boolean isStoredPasswordEncrypted = true;
	
	/**
	 * Token-to-session table. The synchronized wrapper makes each single get, put or remove
	 * atomic, but sequences such as put-then-swap-back in login are not atomic as a whole, which
	 * is why login, logout and validateToken also lock individual Session objects.
	 */
	private Map<String, Session> sessions = Collections.synchronizedMap(new HashMap<String, Session>());
	
	/**
	 * @param storedPasswordEncrypted If stored passwords are encrypted and not in clear text
	 * @return	The AuthenticationImpl singleton instance
	 */
	public static synchronized AuthenticationImpl getInstance(boolean storedPasswordEncrypted)
	{	
		isStoredPasswordEncrypted = storedPasswordEncrypted;
		if (singleton == null)
		{
			singleton = new AuthenticationImpl();
		}
		return singleton;
	}
		
	/**
	 * @return	If stored passwords are encrypted and not in clear text.  The default is true (encrypted).
	 */
	static boolean isPasswordEncrypted()
	{
		return isStoredPasswordEncrypted;
	}
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private AuthenticationImpl()
	{
	
	}
	
	@Override
	public String login(String username, String password)
	{
		int sessionCreateAttempts = 0;
		// Each pass builds a brand-new session; a pass only loops back when a still-valid older
		// session had to be restored under the same key, leaving the new one unused.
		while (sessionCreateAttempts < MAX_SESSION_CREATE_ATTEMPTS)
		{	
			Session session = Session.createSession(username, password);
			// A null from Session.createSession ends login at once with null; unlike a key
			// collision, it is not retried.
			if (session == null)
			{
				return null;
			}
			String sessionKey = session.getSessionKey();
			/* This could overwrite a stale session having the same key.  There is a very slight chance
			 *  the overwritten stale will become revalidated while being overwritten. */
			Date expectedLastAccess = session.getLastAccess();
			// put returns whatever was stored under the key before, so a non-null result means the
			// new session has already replaced an existing entry and the code below decides which
			// of the two keeps the key.
			Session conflictSession = sessions.put(sessionKey, session);
			if (conflictSession == null)
			{
				return sessionKey;
			} 
			
			//if a conflictSession is returned
			synchronized (session)
			{
				boolean doSwapBack = false;
				// Compares by reference against the Date captured before the put: it stays equal
				// only while getLastAccess still returns that same object, which the code treats
				// as the new session not having been used yet. If the new session was already
				// used, it keeps the key without the older one being checked.
				if (session.getLastAccess() == expectedLastAccess) 
				{	//Session has not been accessed since it was stored, swap back only if it is still valid
					// The displaced session is validated under its own lock, the same lock
					// validateToken and logout take before touching a session's state.
					synchronized (conflictSession)
					{
						doSwapBack = conflictSession.validate();
					}
				}
				
				// Worked case: the older session still validates and the new one is untouched, so
				// the older entry is put back, the attempt count rises from 0 to 1, and the next
				// pass creates another session and tries again.
				if (doSwapBack)
				{	//Swap back the conflict session
					sessions.put(sessionKey, conflictSession);
				} else
				{
					// Either the displaced session failed validation or the new session was
					// already accessed, so the new session keeps the key and its token is
					// returned.
					return sessionKey;
				}
			}
			
			sessionCreateAttempts++;
		}
		// Unable to create a session.  This should essentially never happen
		return null;
	}
	
	@Override
	public void logout(String sessionToken)
	{
		// Removing before invalidating means later lookups by this token find nothing even while
		// the invalidate step is pending. An unknown or already removed token makes remove return
		// null, and logout then does nothing.
		Session session = sessions.remove(sessionToken);
		if (session != null)
		{
			synchronized (session)
			{	//Invalidate the session just in case something else has the reference to this session object
				session.invalidate();
			}
		}
	}
	
	@Override
	public String cloneSession(String sessionToken)
	{
		return null;
	}
	
	@Override
	public void closeClonedSession(String sessionToken)
	{
		return;
	}

	/**
	 * The same literal is compared against validated usernames in the permission checks below, so
	 * this value and those checks must stay in step.
	 */
	@Override
	public String getAdminUsername()
	{
		return "admin";
	}
	
	@Override
	public String validateToken(String sessionToken)
	{
		// A token that is not in the map, including null since the backing HashMap accepts a null
		// key, yields a null session and so a null result, which callers treat as not
		// authenticated.
		Session session = sessions.get(sessionToken);
		String valdiatedUsername = null;
		
		if (session != null)
		{
			synchronized (session)
			{
				// Validation runs under the session's lock so it cannot interleave with the
				// swap-back check in login. On failure, logout removes the token's current entry
				// and invalidates it; if that entry is this same session, the nested lock is
				// reentrant and does not block.
				if (!session.validate())
				{	
					//Session is no longer valid, so remove it from the session map
					logout(sessionToken);
				} else
				{
					valdiatedUsername = session.getUsername();
				}
			}
		}
		
		return valdiatedUsername;
	}
		
	@Override
	public void modifyAdminPassword(String sessionToken, String oldPassword, String newPassword) throws NotAuthenticatedException,
			ChangePasswordFailedException
	{
		// After a successful lookup every path below ends either in a logged success with a normal
		// return (result 0) or in a logged and thrown ChangePasswordFailedException.
		String callingUsername = validateToken(sessionToken);
		if (callingUsername == null)
		{
			throw new NotAuthenticatedException();
		}
		// Only a caller whose validated username equals the literal admin reaches ChangePassword
		// here; any other valid user gets the ACCESS_DENIED branch at the bottom.
		if (callingUsername.equals("admin"))
		{
			// ChangePassword reports status as an int; 0 is success and the cases below map the
			// other listed values to a FailureReason and a localized client message.
			int results = ChangePassword.setAdminPassword(oldPassword, newPassword);
			final String TITLE = "Attempt to change admin password failed.";
			String detailMsg = null;
			String clientMsg = null;
			ChangePasswordFailedException.FailureReason failureReason = null;
			switch (results)
			{
				// Success
				case 0:
					String successTitle = "Admin password was successfully changed";
					String successDetail = callingUsername + " successfully changed the admin password.";
					LoggingHelper.log(Severity.INFORMATION, successTitle , successDetail, null);
					// break leaves the switch and, with no code after the if/else, the method
					// returns normally; this is the only result that does not throw.
					break;
				case 5:		// access denied
					failureReason = ChangePasswordFailedException.FailureReason.ACCESS_DENIED;
					detailMsg = callingUsername + " failed to set the admin password because access was denied.";
					// The admin-password messages pass null as the second argument because there
					// is no separate target user; the user-password and removal paths pass
					// targetUserId there.
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangeAdminPWAccessDeniedError, callingUsername, null);							
					// The exception is built before logging so the same instance is both written
					// to the log at WARNING and thrown to the caller.
					ChangePasswordFailedException error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				case 86:	// invalid password
					failureReason = ChangePasswordFailedException.FailureReason.INVALID_PASSWORD;
					detailMsg = callingUsername + " failed to set the admin password because an invalid password was specified.";
					clientMsg =  InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangeAdminPWInvalidPWError, callingUsername, null);							
					error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				case 2221:	// user not found
					failureReason = ChangePasswordFailedException.FailureReason.OTHER;
					detailMsg = callingUsername + " failed to set the admin password because the user was not found.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangeAdminPWUserNotFoundError, callingUsername, null);							
					error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				// A result of 2245 maps to INVALID_PASSWORD, the same reason as 86, so callers can
				// tell the two apart only by the client message.
				case 2245:	// password too short
					failureReason = ChangePasswordFailedException.FailureReason.INVALID_PASSWORD;
					detailMsg = callingUsername + " failed to set the admin password because the password was reported as too short.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangeAdminPWTooShortError, callingUsername, null);							
					error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				case 2226:	// not the primary domain controller
					failureReason = ChangePasswordFailedException.FailureReason.OTHER;
					detailMsg = callingUsername + " failed to set the admin password because the operation is allowed only on the primary domain controller of the domain.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangeAdminPWDomainControllerError, callingUsername, null);							
					error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				case 2351:	// invalid computer name
					failureReason = ChangePasswordFailedException.FailureReason.OTHER;
					detailMsg = callingUsername + " failed to set the admin password because an invalid computer name was specified.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangeAdminPWInvalidComputerError, callingUsername, null);							
					error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				// -3 and any unlisted value both map to OTHER; they differ only in the detail and
				// client message chosen.
				case -3:
					failureReason = ChangePasswordFailedException.FailureReason.OTHER;
					detailMsg = callingUsername + " failed to set the admin password.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangeAdminPWError, callingUsername, null);							
					error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				default:
					failureReason = ChangePasswordFailedException.FailureReason.OTHER;
					detailMsg = callingUsername + " failed to set the admin password because of an unexpected problem.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangeAdminPWUnexpectedError, callingUsername, null);							
					error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
			}
			
		} else
		{ // Not the admin user
			final String TITLE = "Attempt to change user password failed.";
			ChangePasswordFailedException.FailureReason failureReason = ChangePasswordFailedException.FailureReason.ACCESS_DENIED;
			// The detail message goes only to the log; the caller sees just the localized
			// clientMsg carried by the exception.
			String detailMsg = callingUsername + " failed to set the admin password.  This can only be performed by the admin.";
			String clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangeAdminPWByAdminError, callingUsername, null);				
			ChangePasswordFailedException error = new ChangePasswordFailedException(failureReason, clientMsg);
			LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
			throw error;
		}
	}
	
	@Override
	public void addOrModifyUserPassword(String sessionToken, String targetUserId, String newPassword) throws NotAuthenticatedException,
			ChangePasswordFailedException
	{
		//Validate the sessionToken
		String callingUsername = validateToken(sessionToken);
		if (callingUsername == null)
		{
			throw new NotAuthenticatedException();
		}
		// Example: caller bob with target bob passes, caller bob with target alice goes to the
		// ACCESS_DENIED branch, and caller admin with target alice passes. String.equals makes the
		// comparison exact and case-sensitive, and a null targetUserId only passes for the admin
		// caller.
		if (callingUsername.equals(targetUserId) || callingUsername.equals("admin"))
		{
			// Either the calling user is changing their own password -- or this is the admin changing any password
			int results = ChangePassword.setUserPassword(targetUserId, newPassword);

			final String TITLE = "Attempt to change user password failed.";
			String detailMsg = null;
			String clientMsg = null;
			ChangePasswordFailedException.FailureReason failureReason = null;
			switch (results)
			{
				// Success
				case 0:
					String successTitle = "User password was successfully changed";
					String successDetail = callingUsername + " successfully changed the password for " + targetUserId + ".";
					LoggingHelper.log(Severity.INFORMATION, successTitle , successDetail, null);
					// Unlike modifyAdminPassword, success returns directly from inside the switch.
					return;
					
				case 5:		// access denied
					failureReason = ChangePasswordFailedException.FailureReason.ACCESS_DENIED;
					detailMsg = callingUsername + " failed to set the password for " + targetUserId + " because access was denied.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangeUserPWAccessError, callingUsername, targetUserId);							
					ChangePasswordFailedException error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				case 86:	// invalid password
					failureReason = ChangePasswordFailedException.FailureReason.INVALID_PASSWORD;
					detailMsg = callingUsername + " failed to set the password for " + targetUserId + " because an invalid password was specified.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangeUserPWInvalidPWError, callingUsername, targetUserId);							
					error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				case 2221:	// user not found
					failureReason = ChangePasswordFailedException.FailureReason.OTHER;
					detailMsg = callingUsername + " failed to set the password for " + targetUserId + " because the user was not found.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangePWUserNotFoundError, callingUsername, targetUserId);							
					error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				case 2245:	// password too short
					failureReason = ChangePasswordFailedException.FailureReason.INVALID_PASSWORD;
					detailMsg = callingUsername + " failed to set the password for " + targetUserId + " because the password was reported as too short.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangePWTooShortError, callingUsername, targetUserId);							
					error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				case 2226:	// not the primary domain controller
					failureReason = ChangePasswordFailedException.FailureReason.OTHER;
					detailMsg = callingUsername + " failed to set the password for " + targetUserId + " because the operation is allowed only on the primary domain controller of the domain.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangeUserPWDomainControllerError, callingUsername, targetUserId);							
					error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				case 2351:	// invalid computer name
					failureReason = ChangePasswordFailedException.FailureReason.OTHER;
					detailMsg = callingUsername + " failed to set the password for " + targetUserId + " because an invalid computer name was specified.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangeUserPWInvalidComputerError, callingUsername, targetUserId);							
					error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				case -1:
					failureReason = ChangePasswordFailedException.FailureReason.OTHER;
					detailMsg = callingUsername + " failed to set the password for " + targetUserId + ".";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangeUserPWFailedError, callingUsername, targetUserId);							
					error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				// -6 is reported as ACCESS_DENIED rather than OTHER, with a message pointing to
				// the admin password operation. The permission check above does not itself stop a
				// caller from targeting the admin account, so this refusal comes from
				// ChangePassword's result.
				case -6:	// the admin password must be set through the admin functionality
					failureReason = ChangePasswordFailedException.FailureReason.ACCESS_DENIED;
					detailMsg = callingUsername + " failed to set the password for " + targetUserId + ".  Use the set admin password functionality instead.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_UseAdminFunctionalityError, callingUsername, targetUserId);
					error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				// Any result not listed above, including values ChangePassword may add later, is
				// reported as OTHER.
				default:
					failureReason = ChangePasswordFailedException.FailureReason.OTHER;
					detailMsg = callingUsername + " failed to set the password for " + targetUserId + " because of an unexpected problem.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangePWUnexpectedError, callingUsername, targetUserId);							
					error = new ChangePasswordFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
			}
			
		} else
		{	// Not allowing a user to change someone else's password
			final String TITLE = "Attempt to change user password failed.";
			ChangePasswordFailedException.FailureReason failureReason = ChangePasswordFailedException.FailureReason.ACCESS_DENIED;
			String detailMsg = callingUsername + " failed to set the password for " + targetUserId 
								+ " because a user can only change their own password " +
								"(except for the admin user who can change any password).";
			String clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_ChangeOtherUserPWFailedError, callingUsername, targetUserId);				
			ChangePasswordFailedException error = new ChangePasswordFailedException(failureReason, clientMsg);
			LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
			throw error;
		}
	}
	
	@Override
	public void removeUser(String sessionToken, String targetUserId) throws NotAuthenticatedException, RemoveUserFailedException
	{
		//Validate the sessionToken
		String callingUsername = validateToken(sessionToken);
		if (callingUsername == null)
		{
			throw new NotAuthenticatedException();
		}
		// Unlike the password operations, removal has no self-service case: a non-admin caller is
		// refused even when targetUserId is their own name.
		if (callingUsername.equals("admin"))
		{	// Only the admin may remove users
			// Each listed code maps to its own RemoveUserFailedException reason, except -7 and
			// unlisted values, which both become OTHER.
			int results = ChangePassword.removeUser(targetUserId);
			
			final String TITLE = "Attempt to remove user failed.";
			String detailMsg = null;
			String clientMsg = null;
			RemoveUserFailedException.FailureReason failureReason = null;
			switch (results)
			{
				// Success
				case 0:
					String successTitle = "User password was successfully changed";
					String successDetail = callingUsername + " successfully changed the password for " + targetUserId + ".";
					LoggingHelper.log(Severity.INFORMATION, successTitle , successDetail, null);
					return;
					
				case -7:
					failureReason = RemoveUserFailedException.FailureReason.OTHER;
					detailMsg = callingUsername + " failed to remove " + targetUserId + ".";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_RemoveUserError, callingUsername, targetUserId);							
					RemoveUserFailedException error = new RemoveUserFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				// -4 maps to NOT_REMOVABLE, letting callers tell it apart from a plain access
				// denial, which uses ACCESS_DENIED.
				case -4:	// not removable
					failureReason = RemoveUserFailedException.FailureReason.NOT_REMOVABLE;
					detailMsg = callingUsername + " failed to remove " + targetUserId + ".  The admin user is not removable.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_RemoveAdminUserError, callingUsername, targetUserId);							
					error = new RemoveUserFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				case -2:	// user does not exist
					failureReason = RemoveUserFailedException.FailureReason.USER_DOES_NOT_EXIST;
					detailMsg = callingUsername + " failed to remove " + targetUserId + " because the user does not exist.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_RemoveUserDoesNotExistError, callingUsername, targetUserId);							
					error = new RemoveUserFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				case 5:		// access denied
					failureReason = RemoveUserFailedException.FailureReason.ACCESS_DENIED;
					detailMsg = callingUsername + " failed to remove " + targetUserId + " because access was denied.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_RemoveUserAccessError, callingUsername, targetUserId);							
					error = new RemoveUserFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
				default:
					failureReason = RemoveUserFailedException.FailureReason.OTHER;
					detailMsg = callingUsername + " failed to set the password for " + targetUserId + " because of an unexpected problem.";
					clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_SetUserPWUnexpectedError, callingUsername, targetUserId);							
					error = new RemoveUserFailedException(failureReason, clientMsg);
					LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
					throw error;
			}
			
		} else
		{	// Not allowing a non-admin user to remove users
			// Refused before ChangePassword is called, so nothing is changed for the target user.
			final String TITLE = "Attempt to remove user failed.";
			RemoveUserFailedException.FailureReason failureReason = RemoveUserFailedException.FailureReason.ACCESS_DENIED;
			String detailMsg = callingUsername + " failed to remove " + targetUserId + " because access was denied.  Only the admin user may remove users.";
			String clientMsg = InternationalHelper.getInternationString(InternationalStringConstants.AuthenticationImpl_RemoveUserByAdminError, callingUsername, targetUserId);				
			RemoveUserFailedException error = new RemoveUserFailedException(failureReason, clientMsg);
			LoggingHelper.logException(Severity.WARNING, TITLE, detailMsg, error);
			throw error;
		}
	}
}
