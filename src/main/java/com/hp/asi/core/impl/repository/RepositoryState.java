package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.array.enums.ArrayPoolAccess;
import com.hp.asi.core.api.repository.PersistenceFailedException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Everything the repository stores: entities, configurations, jobs (with their steps and user
 * exits), storage authorizations, the last populate duration and the identifier counter. It is
 * also the lock every read and change takes, and it is written whole to its file after each
 * change.
 */
class RepositoryState implements Serializable {

    private static final long serialVersionUID = 1L;

    private int lastId;
    private long lastTimestamp;
    long mostRecentDuration = -1;
    final Map<String, RepositoryEntityImpl> entities = new LinkedHashMap<String, RepositoryEntityImpl>();
    final Map<String, RepositoryConfigurationImpl> configurations = new LinkedHashMap<String, RepositoryConfigurationImpl>();
    final Map<String, RepositoryJobImpl> jobs = new LinkedHashMap<String, RepositoryJobImpl>();
    final Map<Integer, Map<String, ArrayPoolAccess>> storageAuthorizations = new HashMap<Integer, Map<String, ArrayPoolAccess>>();

    private transient File file;

    /**
     * Reads the state saved in the file, resolving its references to definitions, or starts an
     * empty one when there is no file yet.
     */
    static RepositoryState load(File file, RepositoryDefinitions definitions) throws Exception {
        RepositoryState state = new RepositoryState();
        if (file.exists()) {
            RepositoryDefinitions.LOADING.set(definitions);
            try {
                FileInputStream fileIn = new FileInputStream(file);
                try {
                    ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(fileIn));
                    state = (RepositoryState) in.readObject();
                } finally {
                    fileIn.close();
                }
            } finally {
                RepositoryDefinitions.LOADING.remove();
            }
        }
        state.file = file;
        return state;
    }

    /**
     * Writes the whole state to a temporary file and moves it over the saved one, so a failed
     * write leaves the last saved state in place. Callers hold the lock.
     */
    void save() {
        File temporary = new File(file.getPath() + ".tmp");
        try {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)));
            try {
                out.writeObject(this);
            } finally {
                out.close();
            }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            throw new PersistenceFailedException(InternationalHelper.getInternationString(
                    InternationalStringConstants.RepositoryState_SaveFailedError, file), e);
        }
    }

    String newId(Class<?> implClass) {
        return RepositoryObjectImpl.id(implClass, ++lastId);
    }

    /**
     * The current time, but always later than the last timestamp given, so that every change
     * is seen as one by AlreadyModified checks.
     */
    Date newTimestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return new Date(lastTimestamp);
    }

    /**
     * Cuts text to the given number of characters; null stays null.
     */
    static String truncate(String text, int length) {
        return text != null && text.length() > length ? text.substring(0, length) : text;
    }
}
