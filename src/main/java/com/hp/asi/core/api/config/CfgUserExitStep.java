/*
 * Holds one user exit step: an id, name and description, a host id, login credentials and a
 * command. It also keeps a map of byte contents keyed by name and whether the step needs user
 * intervention. The constructor sets every field, and there are no setters, so the getters simply
 * return what was passed in.
 */
package com.hp.asi.core.api.config;

import java.io.Serializable;
import java.util.Map;

public class CfgUserExitStep implements Serializable
{

    private String id;

    private String name;

    private String description;

    private String hostId;

    private String username;

    private String password;

    private String command;
    
    private boolean isUserIntervention;

    /**
     * Package-private, unlike the other fields, so code in this package can read or replace the
     * map directly.
     */
    Map<String, byte[]> fileContent;

    private static final long serialVersionUID = 1L;

    /**
     * Creates a UserExitStep
     */
    public CfgUserExitStep(
        String id,
        String name,
        String description,
        String hostId,
        String username,
        String password,
        String command,
        boolean isUserIntervention,
        Map<String, byte[]> fileContent)
    {
        super();
        this.id = id;
        this.name = name;
        this.description = description;
        this.hostId = hostId;
        this.username = username;
        this.password = password;
        this.command = command;
        this.isUserIntervention = isUserIntervention;
        // Keeps the caller's map itself, not a copy, so later changes to that map or its byte
        // arrays show through getFileContent.
        this.fileContent = fileContent;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public String getHostId()
    {
        return hostId;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public String getCommand()
    {
        return command;
    }

    public Map<String, byte[]> getFileContent()
    {
        return fileContent;
    }

    public boolean isUserIntervention()
    {
        return isUserIntervention;
    }
    
}
