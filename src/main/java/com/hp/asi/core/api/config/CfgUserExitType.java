package com.hp.asi.core.api.config;

import java.util.Map;

/**
 * <tt>CfgUserExitType</tt> is a job type step that runs a user-supplied command on a host instead
 * of a workflow. Clients put it among a job's steps; the configuration service builds the
 * repository user exit from its fields.
 */
public class CfgUserExitType extends CfgJobTypeStep
{

    /**
     * Serialization uid
     */
    private static final long serialVersionUID = 1L;

    /**
     * Id of the host the command runs on
     */
    private String hostId;

    /**
     * Command
     */
    private String command;

    /**
     * User the command runs as
     */
    private String username;

    /**
     * Password of that user
     */
    private String password;

    /**
     * Files to copy to the host, by file name
     */
    private Map<String, byte[]> fileContent;

    /**
     * Constructs an instance of a user exit type.
     * 
     * @param id the step id
     * @param name the step name
     * @param description the step description
     * @param hostId the id of the host the command runs on
     * @param command the command
     * @param username the user the command runs as
     * @param password the password of that user
     * @param userIntervention does this step define a user intervention
     * @param fileContent the files to copy to the host, by file name
     */
    public CfgUserExitType(
        String id,
        String name,
        String description,
        String hostId,
        String command,
        String username,
        String password,
        boolean userIntervention,
        Map<String, byte[]> fileContent)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.hostId = hostId;
        this.command = command;
        this.username = username;
        this.password = password;
        this.userIntervention = userIntervention;
        this.fileContent = fileContent;
    }

    /**
     * Get the id of the host the command runs on
     * 
     * @return the host id
     */
    public String getHostId()
    {
        return this.hostId;
    }

    /**
     * Get the command
     * 
     * @return the command
     */
    public String getCommand()
    {
        return this.command;
    }

    /**
     * Get the user the command runs as
     * 
     * @return the username
     */
    public String getUsername()
    {
        return this.username;
    }

    /**
     * Get the password of that user
     * 
     * @return the password
     */
    public String getPassword()
    {
        return this.password;
    }

    /**
     * Get the files to copy to the host
     * 
     * @return the file contents by file name
     */
    public Map<String, byte[]> getFileContent()
    {
        return this.fileContent;
    }
}
