package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryJobType;
import com.hp.asi.core.api.repository.RepositoryUserExitStep;
import com.hp.asi.core.api.repository.RepositoryUserExitType;
import com.hp.asi.core.util.RepositoryHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * A user exit: a command run on a host entity as a step of one job. As a step type it has no
 * workflow factory ("NONE"), so the job engine runs it itself. RepositoryFactory.getUserExitType
 * builds one that is not stored; a job stores its own copy when the exit is placed among its
 * steps. It is never changed; a changed exit replaces the stored copy under the same id.
 */
class RepositoryUserExitImpl extends RepositoryObjectImpl implements RepositoryUserExitType, RepositoryUserExitStep {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final RepositoryEntity host;
    private final String command;
    private final String username;
    private final String password;
    private final boolean userIntervention;
    private final HashMap<String, byte[]> fileContent;

    RepositoryUserExitImpl(String id, String name, String description, RepositoryEntity host, String command,
            String username, String password, boolean userIntervention, Map<String, byte[]> fileContent) {
        super(id);
        this.name = RepositoryState.truncate(name, RepositoryHelper.MAX_NAME_LENGTH);
        this.description = RepositoryState.truncate(description, RepositoryHelper.MAX_DESCRIPTON_LENGTH);
        this.host = host;
        this.command = RepositoryState.truncate(command, RepositoryHelper.MAX_PARAMETER_VALUE_LENGTH);
        this.username = RepositoryState.truncate(username, RepositoryHelper.MAX_PARAMETER_VALUE_LENGTH);
        this.password = RepositoryState.truncate(password, RepositoryHelper.MAX_PARAMETER_VALUE_LENGTH);
        this.userIntervention = userIntervention;
        this.fileContent = fileContent == null ? new HashMap<String, byte[]>() : new HashMap<String, byte[]>(fileContent);
    }

    /**
     * A copy of the exit under another identifier.
     */
    RepositoryUserExitImpl(String id, RepositoryUserExitImpl exit) {
        this(id, exit.name, exit.description, exit.host, exit.command, exit.username, exit.password,
                exit.userIntervention, exit.fileContent);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public RepositoryEntity getHost() {
        return host;
    }

    public String getCommand() {
        return command;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUserIntervention() {
        return userIntervention;
    }

    public Map<String, byte[]> getFileContent() {
        return new HashMap<String, byte[]>(fileContent);
    }

    public String getWorkflowName() {
        return null;
    }

    public String getWorkflowFactory() {
        return "NONE";
    }

    public boolean isOptional() {
        return false;
    }

    public int getSequenceNumber() {
        return 0;
    }

    public RepositoryJobType getOwner() {
        return null;
    }
}
