/*
 * Turns the entities returned by a query into persisted repository entities. completeQuery walks
 * the results in order: a FakeEntity is created in the repository, an UpdateEntity has its changes
 * written onto its original entity, and any other entity passes through unchanged.
 * commitFakeObject and commitUpdateObject recurse into entity-valued parameters, so nested
 * placeholders are committed before whatever references them. Both share one map from placeholder
 * to committed entity, so each placeholder is committed at most once per completeQuery call.
 * Before an update is applied, its original is reread and rejected if it changed after the query's
 * start date.
 */
package com.hp.asi.core.impl.query.common;

import com.hp.asi.core.api.common.NotUniqueException;
import com.hp.asi.core.api.query.Query;
import com.hp.asi.core.api.query.QueryResult;
import com.hp.asi.core.api.repository.AlreadyModifiedException;
import com.hp.asi.core.api.repository.PersistenceFailedException;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityParameter;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseQuery implements Query {

    /**
     * Per-instance monitor: it serializes the staleness check and update commit only among callers
     * of the same query object, and fake-entity creation runs outside it.
     */
    Object updateEntityLock = new Object ();
    
    @Override
    public List<RepositoryEntity> completeQuery (List<QueryResult> results, Date startDate) {

        // Neither FakeEntity nor UpdateEntity overrides equals, so lookups match only the same
        // instance; a placeholder referenced from several places maps to one committed entity.
        HashMap<RepositoryEntity, RepositoryEntity> objectMap = new HashMap<RepositoryEntity, RepositoryEntity> ();
        // One entry per result, in the same order as results.
        List<RepositoryEntity> committedObjects = new ArrayList<RepositoryEntity> ();

        for (QueryResult queryResult : results) {

            RepositoryEntity returnedObject = queryResult.getEntity ();
            
            // for every fake object, create it when committing
            if (returnedObject instanceof FakeEntity) {
                returnedObject = commitFakeObject ((FakeEntity) returnedObject, objectMap);
            } else // for every update object, update it when committing
            if (returnedObject instanceof UpdateEntity) {
                
                synchronized (updateEntityLock) {                

                    UpdateEntity uObject = (UpdateEntity) returnedObject;

                    // The check is skipped when the entity is already in objectMap, meaning it was
                    // committed earlier in this loop as a parameter of another result. Otherwise
                    // the stored copy is reread by id and compared with the strictly-after test.
                    // If the query started at time T and the stored timestamp is T plus one
                    // second, the call fails. If the timestamp equals T, it passes.
                    RepositoryEntity originalObject = uObject.getOriginalEntity ();

                    // the object has been modified after this query was started.
                    if (!objectMap.containsKey (uObject)
                            && getRepositoryEntity (originalObject.getId ()).getTimestamp ().after (
                            startDate)) {
                        // The message comes from this package's resource bundle under the
                        // BaseQuery_InconsistentEntityError key.
                        String msg = InternationalHelper.getInternationalString (InternationalStringConstants.BaseQuery_InconsistentEntityError);
                        throw new AlreadyModifiedException (msg);
                    }
                    returnedObject = commitUpdateObject (uObject, objectMap);
                }
            }
            committedObjects.add (returnedObject);
        }
        return committedObjects;
    }

    /**
     * Returns the entry in currentObjects when this placeholder was already created. Otherwise
     * entity-valued parameters are resolved first: nested FakeEntity values are created
     * recursively, UpdateEntity values are applied to their originals, and other entities are
     * kept. This way addEntity receives only committed entities.
     */
    private RepositoryEntity commitFakeObject (FakeEntity entity,
            Map<RepositoryEntity, RepositoryEntity> currentObjects) {

        //
        // See if it's already been created as part of the committing of another
        // object
        //
        RepositoryEntity addedEntity = currentObjects.get (entity);
        //
        // If not created then go ahead and create it.
        //
        if (null == addedEntity) {
            Map<RepositoryEntityTypeParameter, List<Object>> targetParms = new HashMap<RepositoryEntityTypeParameter, List<Object>> ();
            for (FakeEntityParameter fakeParm : entity.getParameters ()) {
                List<Object> parmValueList = new ArrayList<Object> ();
                // Value parameters are copied into a new list for addEntity.
                if (fakeParm.isValueType ()) {
                    parmValueList.addAll (fakeParm.getValues ());
                    targetParms.put (fakeParm.getType (), parmValueList);
                } else {
                    for (RepositoryEntity repoEntity : fakeParm.getEntities ()) {
                        if (repoEntity instanceof FakeEntity) {
                            RepositoryEntity addedEntity2 = commitFakeObject (
                                    (FakeEntity) repoEntity, currentObjects);
                            parmValueList.add (addedEntity2);
                        } else if (repoEntity instanceof UpdateEntity) {
                            RepositoryEntity updatedEntity = commitUpdateObject (
                                    (UpdateEntity) repoEntity, currentObjects);
                            parmValueList.add (updatedEntity);
                        } else {
                            parmValueList.add (repoEntity);
                        }
                    }
                    targetParms.put (fakeParm.getType (), parmValueList);
                }
            }
            RepositoryFactory repositoryFactory = FactoryAccess.getInstance ().getRepositoryFactory ();
            try {
                // Both checked repository failures are logged and rethrown as Error with the same
                // message, so callers see an unchecked failure.
                addedEntity = repositoryFactory.addEntity (entity.getName (), entity.getDescription (), entity.getType (),
                        targetParms);
            } catch (PersistenceFailedException e) {
                LoggingHelper.logException (e.getMessage (), e);
                throw new Error (e.getMessage ());
            }
            catch (NotUniqueException e) {
                LoggingHelper.logException (e.getMessage (), e);
                throw new Error (e.getMessage ()); 
            }

            // Recorded only after a successful add, so later references to this placeholder reuse
            // the entity instead of creating another.
            currentObjects.put (entity, addedEntity);
        }
        return addedEntity;
    }

    /**
     * Applies the edit by mutating the original entity in place and returns that original, so the
     * result keeps the original's id.
     */
    private RepositoryEntity commitUpdateObject (UpdateEntity uObject,
            Map<RepositoryEntity, RepositoryEntity> currentObjects) {

        RepositoryEntity persistedEntity = null;

        //
        // See if it has been persisted as part of the commiting of another
        // entity
        //
        persistedEntity = currentObjects.get (uObject);
        if (null == persistedEntity) {
            // Name and description are written together, and only when either differs under the
            // null-safe comparison.
            persistedEntity = uObject.getOriginalEntity ();

            // has the entity info been changed
            if (!areEqual (uObject.getName (), persistedEntity.getName ())
                    || !areEqual (uObject.getDescription (), persistedEntity.getDescription ())) {
                // update the name and description directly
                persistedEntity.setInfo (uObject.getName (), uObject.getDescription ());
            }

            // Only parameters carried by the UpdateEntity are applied, each matched to the
            // original's parameter of the same type.
            for (FakeEntityParameter updateEPValue : uObject.getParameters ()) {
                RepositoryEntityParameter originalEP = persistedEntity.getParameter (updateEPValue.getType ());
                commitParameter (updateEPValue, originalEP,
                        currentObjects);
            }

            currentObjects.put (uObject, persistedEntity);
        }
        return persistedEntity;
    }

    /**
     * Returns whether anything changed. Value lists are compared as String lists, which is order
     * sensitive: old ["a","b"] against new ["b","a"] counts as a change and replaces the values.
     * Entity lists use List.equals; when they differ, each new element is committed first and the
     * resulting list replaces the persisted one.
     */
    private boolean commitParameter (RepositoryEntityParameter updateEPValue,
            RepositoryEntityParameter persistedParameter,
            Map<RepositoryEntity, RepositoryEntity> currentObjects) {

        boolean parmModified = false;

        if (persistedParameter.isValueType ()) {
            List<String> oldPersistedValues = new ArrayList<String> (persistedParameter.getValues ());
            List<String> newPersistedValues = new ArrayList<String> (updateEPValue.getValues ());
            if (!oldPersistedValues.equals (newPersistedValues)) {
                parmModified = true;
                persistedParameter.setValues (updateEPValue.getValues ());
            }
        } else {
            List<RepositoryEntity> oldValues = persistedParameter.getEntities ();
            List<RepositoryEntity> newValues = updateEPValue.getEntities ();
            List<RepositoryEntity> committedValues = new ArrayList<RepositoryEntity> ();
            //
            // If the old and new values are identical then nothing has changed
            //
            if (!oldValues.equals (newValues)) {
                parmModified = true;
                //
                // Some entities might have changed. Commit all the entities
                // first
                //
                for (RepositoryEntity repositoryEntity : newValues) {
                    if (repositoryEntity instanceof UpdateEntity) {
                        committedValues.add (commitUpdateObject ((UpdateEntity) repositoryEntity,
                                currentObjects));
                    } else if (repositoryEntity instanceof FakeEntity) {
                        committedValues.add (commitFakeObject ((FakeEntity) repositoryEntity,
                                currentObjects));
                    } else {
                        committedValues.add (repositoryEntity);
                    }
                }
                persistedParameter.setEntities (committedValues);
            }
        }

        return parmModified;

    }

    /**
     * Two nulls are equal, a null and a non-null are not, and otherwise v1.equals decides.
     */
    private boolean areEqual (Object v1, Object v2) {
        if (null == v1) {
            if (null == v2) {
                return true;
            }
            return false;
        }
        return v1.equals (v2);
    }
    
    /**
     * Rereads the current stored entity by id through the shared RepositoryFactory, for
     * completeQuery's timestamp comparison.
     */
    private RepositoryEntity getRepositoryEntity (String entityId) {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance ()
                .getRepositoryFactory ();
        return repositoryFactory.getEntity (entityId);
    }
    
}
