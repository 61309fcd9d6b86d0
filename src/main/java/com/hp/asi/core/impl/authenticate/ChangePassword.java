package com.hp.asi.core.impl.authenticate;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.util.Encryptor;
import com.hp.asi.core.util.LoggingHelper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Properties;

/**
 * Utility tool to update user and admin passwords via the command line.
 * 
 */
class ChangePassword {
    
    private static Properties usersProperties = new Properties();
    private static Properties rolesProperties = new Properties();

    public static final String ADMIN_USERNAME = "admin";
    public static final String SERVICE_USERNAME = ApplicationConfiguration.getProperty("Service.UserName", ApplicationConfiguration.getServiceUserName());

    /**
     * 0 is the standard ERROR_SUCCESS return value for invoked processes. Use the enclosing
     * function for OS process exit codes.
     */
    public static final int SUCCESS = 0;
    /**
     * Enclosing function failing is catch-all for Change password by user failures.
     */
    public static final int SET_USER_PASSWORD_FAILED = -1;
    /**
     * Enclosing function failing because the user does not exist.
     */
    public static final int USER_DOES_NOT_EXIST = -2;
    /**
     * Enclosing function failing on SetAdminPassword is catch-all for Change admin
     * account password failures.
     */
    public static final int SET_ADMIN_PASSWORD_FAILED = -3;
    /**
     * Enclosing function failing due to attempt to remove the admin user.
     */
    public static final int ADMIN_USER_NOT_REMOVABLE = -4;
    /**
     * Enclosing function failing is to let the caller know not to use SetUserPassword for the admin
     * user as SetAdminPassword must be used to make all the proper updates to the file system.
     */
    public static final int USE_SET_ADMIN_PASSWORD = -6;
    /**
     * Enclosing function failing due to exception removing user.
     */
    public static final int REMOVE_USER_FAILED = -7;

    /**
     * Returned by util_usermgmt; 5 is the "Access is Denied." error code.
     */
    public static final int ERROR_ACCESS_DENIED = 5;
    /**
     * Returned by util_usermgmt; 86 is the "The specified network password is not correct"
     * error code.
     */
    public static final int ERROR_INVALID_PASSWORD = 86;

    /**
     * Returned by util_usermgmt; 2351 is the "The computer name is invalid." error code.
     */
    public static final int NERR_InvalidComputer = 2351;
    /**
     * Returned by util_usermgmt; 2226 is the "The operation is allowed only on the primary
     * domain controller of the domain." error code.
     */
    public static final int NERR_NotPrimary = 2226;
    /**
     * Returned by util_usermgmt; 2221 is the "The user name could not be found." error code.
     */
    public static final int NERR_UserNotFound = 2221;
    /**
     * Returned by util_usermgmt; 2245 is the "The password is shorter than required."
     * error code.
     */
    public static final int NERR_PasswordTooShort = 2245;

    /**
     * The main entry point when this file is run via the command line. The process exits with
     * the result code of the selected action.
     * 
     * @param args
     *            Command line arguments
     */
    public static void main(String[] args) {
        LoggingHelper.startupJ2EELogging();
        if (args.length == 0) {
            printUsage();
        }

        String action = args[0];

        if (action.equalsIgnoreCase("SetUserPassword")) {
            if (args.length != 3) {
                printUsage();
            }

            String newEncryptedPassword = args[2];
            int exitVal = setUserPassword(args[1], newEncryptedPassword);

            System.exit(exitVal);
        } else if (action.equalsIgnoreCase("SetAdminPassword")) {
            if (args.length != 3) {
                printUsage();
            }

            String newEncryptedPassword = args[1];
            String oldEncryptedPassword = args[2];
            int exitVal = setAdminPassword(oldEncryptedPassword, newEncryptedPassword);

            System.exit(exitVal);
        } else if (action.equalsIgnoreCase("RemoveUser")) {
            if (args.length != 2) {
                printUsage();
            }

            String user = args[1];
            int exitVal = removeUser(user);

            System.exit(exitVal);
        } else {
            printUsage();
        }
    }

    /**
     * Prints out proper use of command consisting of one of three actions : SetUserPassword,
     * SetAdminPassword, RemoveUser, and ends the process with exit code 1.
     */
    private static void printUsage() {
        System.out.println("SetUserPassword <username> <newEncryptedPassword>");
        System.out.println("SetAdminPassword <newEncryptedPassword> <oldEncryptedPassword>");
        System.out.println("RemoveUser <username>");
        System.exit(1);
    }

    /**
     * Fill the usersProperties and rolesProperties properties anew with the files specified in the
     * System properties "UsersFile" and "RolesFile".
     * 
     * @throws IOException
     *             If the property files are not found.
     */
    private static void fillProperties() throws IOException {
        String userFileName = System.getProperty("UsersFile");
        String roleFileName = System.getProperty("RolesFile");
        File userFile = new File(userFileName);
        File roleFile = new File(roleFileName);
        try (FileReader userReader = new FileReader(userFile);
                FileReader roleReader = new FileReader(roleFile)) {
            usersProperties.clear();
            rolesProperties.clear();
            usersProperties.load(userReader);
            rolesProperties.load(roleReader);
        }
    }

    /**
     * Store the current users and roles properties to the files specified in the System properties
     * "UsersFile" and "RolesFile".
     * 
     * @throws IOException
     *             If the property files are not found.
     */
    private static void storeProperties() throws IOException {
        String userFileName = System.getProperty("UsersFile");
        String roleFileName = System.getProperty("RolesFile");

        if (userFileName == null || userFileName.isEmpty()) {
            LoggingHelper.log(Severity.ERROR, "Java property UsersFile was not specified.",
                            "Java property UsersFile was not specified and is required for user management.", null);
            throw new IOException("Java property UsersFile was not specified.");
        }

        if (roleFileName == null || roleFileName.isEmpty()) {
            LoggingHelper.log(Severity.ERROR, "Java property RolesFile was not specified.",
                            "Java property RolesFile was not specified and is required for user management.", null);
            throw new IOException("Java property RolesFile was not specified.");
        }

        File userFile = new File(userFileName);
        File roleFile = new File(roleFileName);
        try (FileWriter userWriter = new FileWriter(userFile);
                FileWriter roleWriter = new FileWriter(roleFile)) {
            usersProperties.store(userWriter, null);
            rolesProperties.store(roleWriter, null);
        }
    }

    /**
     * Launch the util_usermgmt process to update the windows system user account.
     * 
     * @param username
     *            The username to be modified.
     * @param newPassword
     *            The new password of the user.
     * @param oldPassword
     *            The old password of the user.
     * @return 0 if successful, a Non-zero error code if one occurred.
     */
    private static int updateAccountInformation(String username, String newPassword, String oldPassword) {
        // Get file path to execute
        String libPath = System.getProperty("java.library.path");
        File parentPath = new File(libPath);
        File processFile = new File(parentPath, "util_usermgmt.exe");

        String cmdLine = processFile.getAbsolutePath();

        String[] arguments = {cmdLine, username, oldPassword, newPassword};

        int exitVal = 0;
        try {
            Process process = Runtime.getRuntime().exec(arguments);
            while (true) {
                try {
                    exitVal = process.waitFor();

                    if (exitVal != 0) {
                        String summary = "Updating system user account failed";
                        String description = "Returned " + exitVal;
                        LoggingHelper.log(Severity.DEBUG, summary, description, null);
                    }

                    break;
                } catch (InterruptedException e) {
                    // Keep waiting until the process has finished
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            exitVal = SET_ADMIN_PASSWORD_FAILED;
        }

        return exitVal;
    }

    /**
     * Removes a user from the password files.
     * 
     * @param username
     *            The user to be removed.
     * @return 0 if successful, a Non-zero error code if one occurred.
     */
    public static int removeUser(String username) {
        if (username.equals(ADMIN_USERNAME)) {
            return ADMIN_USER_NOT_REMOVABLE;
        }

        try {
            fillProperties();
            Object currentGoodPassword = usersProperties.remove(username);

            if (currentGoodPassword == null) {
                return USER_DOES_NOT_EXIST;
            }

            storeProperties();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return REMOVE_USER_FAILED;
        }
    }

    /**
     * Set or create a new admin account. The constant ADMIN_USERNAME will be used as that should be
     * a requirement at this time.
     * 
     * @param oldEncryptedPassword
     *            The old password.
     * @param newEncryptedPassword
     *            The new password.
     * @return 0 if successful, a Non-zero error code if one occurred.
     */
    public static int setAdminPassword(String oldEncryptedPassword, String newEncryptedPassword) {
        try {
            fillProperties();
            Encryptor encryptor = Encryptor.getInstance();

            String newPassword = encryptor.decrypt(newEncryptedPassword);
            String oldPassword = null;
            
            // Allow for it to be ok for the old password to be null
            if (oldEncryptedPassword != null) {
                oldPassword = encryptor.decrypt(oldEncryptedPassword);
            }
            
            String currentGoodPassword = usersProperties.getProperty(ADMIN_USERNAME);

            if (currentGoodPassword != null && !currentGoodPassword.equals(oldPassword)) {
                return ERROR_INVALID_PASSWORD;
            }
            
            usersProperties.setProperty(ADMIN_USERNAME, newPassword);
            storeProperties();

            // Update the Windows system user account
            int exitVal = updateAccountInformation(SERVICE_USERNAME, newPassword, oldPassword);
            if (exitVal == SUCCESS) {
                return 0;
            } else {
                // Revert if we could not update the system account
                usersProperties.setProperty(ADMIN_USERNAME, oldPassword);
                storeProperties();

                return exitVal;
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return SET_ADMIN_PASSWORD_FAILED;
        } catch (IOException e) {
            e.printStackTrace();
            return SET_ADMIN_PASSWORD_FAILED;
        }
    }

    /**
     * Set the password for a specific user. Changing the admin account is prohibited by this method
     * and should be done via a call to SetAdminPassword().
     * 
     * @param username
     *            The user to be modified.
     * @param encryptedPassword
     *            The new password.
     * @return 0 if successful, a Non-zero error code if one occurred.
     */
    public static int setUserPassword(String username, String encryptedPassword) {
        if (username.equals(ADMIN_USERNAME)) {
            return USE_SET_ADMIN_PASSWORD;
        }

        try {
            fillProperties();
            String newPassword = Encryptor.getInstance().decrypt(encryptedPassword);

            usersProperties.setProperty(username, newPassword);
            storeProperties();

            return 0;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return SET_USER_PASSWORD_FAILED;
        } catch (IOException e) {
            e.printStackTrace();
            return SET_USER_PASSWORD_FAILED;
        }
    }
}
