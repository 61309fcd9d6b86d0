/*
 * Defines the message-bundle keys for the authentication error texts as public static String
 * fields. Each field's value is its own name followed by a trailing period, so a bundle entry must
 * be spelled with that period to be found under the key. The fields are grouped by operation:
 * setting a user password, removing a user, changing a user password and changing the admin
 * password. The class holds no logic and no instances; code reads the fields directly.
 */
package com.hp.asi.core.impl.authenticate;

/**
 * This class specifies the constants for use in constructing i18n strings
 * inside the AuthenticationImpl class.
 */
public class InternationalStringConstants {
    /**
     * Key for the error telling a caller to use the admin-specific function rather than the
     * general one.
     */
    public static String AuthenticationImpl_UseAdminFunctionalityError =
        "AuthenticationImpl_UseAdminFunctionalityError.";
    public static String AuthenticationImpl_SetUserPWUnexpectedError =
        "AuthenticationImpl_SetUserPWUnexpectedError.";
    /**
     * The next five keys cover removing a user: a general failure, an unknown user, removal
     * attempted by the admin account, denied access and an attempt to remove the admin account
     * itself.
     */
    public static String AuthenticationImpl_RemoveUserError =
        "AuthenticationImpl_RemoveUserError.";
    public static String AuthenticationImpl_RemoveUserDoesNotExistError =
        "AuthenticationImpl_RemoveUserDoesNotExistError.";
    public static String AuthenticationImpl_RemoveUserByAdminError =
        "AuthenticationImpl_RemoveUserByAdminError.";
    public static String AuthenticationImpl_RemoveUserAccessError =
        "AuthenticationImpl_RemoveUserAccessError.";
    public static String AuthenticationImpl_RemoveAdminUserError =
        "AuthenticationImpl_RemoveAdminUserError.";
    /**
     * The keys from here down to the too-short entry describe a user changing a password: invalid
     * password, invalid computer name, failure, domain-controller restriction, access denied, user
     * not found, unexpected error and a password below the required length.
     */
    public static String AuthenticationImpl_ChangeUserPWInvalidPWError =
        "AuthenticationImpl_ChangeUserPWInvalidPWError.";
    public static String AuthenticationImpl_ChangeUserPWInvalidComputerError =
        "AuthenticationImpl_ChangeUserPWInvalidComputerError.";
    public static String AuthenticationImpl_ChangeUserPWFailedError =
        "AuthenticationImpl_ChangeUserPWFailedError.";
    public static String AuthenticationImpl_ChangeUserPWDomainControllerError =
        "AuthenticationImpl_ChangeUserPWDomainControllerError.";
    public static String AuthenticationImpl_ChangeUserPWAccessError =
        "AuthenticationImpl_ChangeUserPWAccessError.";
    public static String AuthenticationImpl_ChangePWUserNotFoundError =
        "AuthenticationImpl_ChangePWUserNotFoundError.";
    public static String AuthenticationImpl_ChangePWUnexpectedError =
        "AuthenticationImpl_ChangePWUnexpectedError.";
    public static String AuthenticationImpl_ChangePWTooShortError =
        "AuthenticationImpl_ChangePWTooShortError.";
    /**
     * Key for the failure when one account changes another user's password.
     */
    public static String AuthenticationImpl_ChangeOtherUserPWFailedError =
        "AuthenticationImpl_ChangeOtherUserPWFailedError.";
    /**
     * The remaining keys all concern changing the admin password and mirror the user-password
     * group, adding a general admin failure and a case raised by the admin account itself.
     */
    public static String AuthenticationImpl_ChangeAdminPWUserNotFoundError =
        "AuthenticationImpl_ChangeAdminPWUserNotFoundError.";
    public static String AuthenticationImpl_ChangeAdminPWUnexpectedError =
        "AuthenticationImpl_ChangeAdminPWUnexpectedError.";
    public static String AuthenticationImpl_ChangeAdminPWTooShortError =
        "AuthenticationImpl_ChangeAdminPWTooShortError.";
    public static String AuthenticationImpl_ChangeAdminPWInvalidPWError =
        "AuthenticationImpl_ChangeAdminPWInvalidPWError.";
    public static String AuthenticationImpl_ChangeAdminPWInvalidComputerError =
        "AuthenticationImpl_ChangeAdminPWInvalidComputerError.";
    public static String AuthenticationImpl_ChangeAdminPWError =
        "AuthenticationImpl_ChangeAdminPWError.";
    public static String AuthenticationImpl_ChangeAdminPWDomainControllerError =
        "AuthenticationImpl_ChangeAdminPWDomainControllerError.";
    public static String AuthenticationImpl_ChangeAdminPWByAdminError =
        "AuthenticationImpl_ChangeAdminPWByAdminError.";
    public static String AuthenticationImpl_ChangeAdminPWAccessDeniedError =
        "AuthenticationImpl_ChangeAdminPWAccessDeniedError.";
}
