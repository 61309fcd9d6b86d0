/*
 * Wraps one query and its repository result, and turns repository entities and parameters into
 * configuration objects on demand, caching each converted entity. The private getCfgEntity
 * converts a repository entity once and records it in three maps kept in step: by id,
 * configuration to repository, and repository to configuration. getParameters walks from a cached
 * configuration entity back to its repository entity and converts each parameter, which also
 * converts and caches every entity that parameter references. The synchronized methods share the
 * instance lock, and their nested calls re-enter it.
 */
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.common.DataType;
import com.hp.asi.core.api.config.CfgEntity;
import com.hp.asi.core.api.config.CfgEntityParameter;
import com.hp.asi.core.api.config.CfgQueryResult;
import com.hp.asi.core.api.query.Query;
import com.hp.asi.core.api.query.QueryResult;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityParameter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates caching logic for a query result.
 */
class QueryResultCache {
    private final Query query;
    private final QueryResult queryResult;
    private final CfgQueryResult cfgQueryResult;
    private CfgEntity queryResultEntity = null;
    private final Map<String, CfgEntity>cachedEntitiesById = new HashMap<String, CfgEntity>();
    private final Map<CfgEntity, RepositoryEntity>cachedEntitiesByCfg = new HashMap<CfgEntity, RepositoryEntity>();
    private final Map<RepositoryEntity, CfgEntity>cachedEntitiesByRep = new HashMap<RepositoryEntity, CfgEntity>();

    /**
     * queryResult must be assigned before getQueryResultEntity runs, since that reads
     * queryResult.getEntity(); the maps already exist from their field initializers, so the root
     * entity is cached before any caller can reach this object.
     */
    QueryResultCache(Query query, QueryResult queryResult){
        this.query = query;
        this.queryResult = queryResult;
        this.cfgQueryResult = new CfgQueryResult(queryResult.getDescription(), getQueryResultEntity());
    }

    Query getQuery(){
        return query;
    }

    QueryResult getQueryResult(){
        return queryResult;
    }

    synchronized CfgQueryResult getCfgQueryResult(){
        return cfgQueryResult;
    }

    /**
     * The constructor fills this field, so every later call returns that same instance.
     */
    synchronized CfgEntity getQueryResultEntity(){
        if (queryResultEntity == null)
            queryResultEntity = getCfgEntity(queryResult.getEntity());
        return queryResultEntity;
    }
    

    /**
     * cfgEntity must be one this cache created; for any other the map lookup yields null.
     * Parameters are not cached, so each call builds a fresh list of new parameter objects.
     */
    synchronized List<CfgEntityParameter> getParameters(CfgEntity cfgEntity){
        RepositoryEntity repositoryEntity = cachedEntitiesByCfg.get(cfgEntity);
        List<CfgEntityParameter> cfgEntityParameterList = new ArrayList<CfgEntityParameter>();        
        for (RepositoryEntityParameter repoParam : repositoryEntity.getParameters()) {
            cfgEntityParameterList.add(getCfgEntityParameter(repoParam));
        }
        return cfgEntityParameterList;
    }
    
    /**
     * Finds only entities already converted, such as the root or those reached through
     * getParameters; any other id gives null.
     */
    synchronized CfgEntity getCfgEntity(String cfgEntityId){
        return cachedEntitiesById.get(cfgEntityId);
    }
    
    private synchronized CfgEntity getCfgEntity(RepositoryEntity repositoryEntity){
        CfgEntity cfgEntity = cachedEntitiesByRep.get(repositoryEntity);
        // On a hit, a repository entity seen again, for example one referenced by two parameters,
        // maps to the same CfgEntity instance.
        if (cfgEntity == null){
            String id = repositoryEntity.getId();
            String name = repositoryEntity.getName();
            String description = repositoryEntity.getDescription();
            String cfgEntityTypeID = repositoryEntity.getType().getId();
            Date timeStamp = repositoryEntity.getTimestamp();
            cfgEntity = new CfgEntity(id, name, description, cfgEntityTypeID, timeStamp);
            cachedEntitiesByCfg.put(cfgEntity, repositoryEntity);
            cachedEntitiesByRep.put(repositoryEntity, cfgEntity);
            cachedEntitiesById.put(id, cfgEntity);
        }
        return cfgEntity;   
    }
    
    private synchronized CfgEntityParameter getCfgEntityParameter(RepositoryEntityParameter repoParam) {
        String id = repoParam.getId();
        String name = repoParam.getName();
        boolean valueType = repoParam.isValueType();
        boolean isEncrypted = repoParam.isEncrypted();
        boolean isUserInput = repoParam.isUserInput();
        List<String> values = repoParam.getValues();
        String cfgEntityParamdescriptionID = repoParam.getType().getId();
        // Referenced entities go through the cache so that getParameters can later be called on
        // each of them.
        List<CfgEntity> entities = new ArrayList<CfgEntity>();
        for (RepositoryEntity entity : repoParam.getEntities())
            entities.add(getCfgEntity(entity));
        String ownerEntityId = repoParam.getOwner().getId();
        DataType dataType = repoParam.getDataType();
        CfgEntityParameter parm = new CfgEntityParameter(id, name, valueType,
                isEncrypted, isUserInput, values, cfgEntityParamdescriptionID,
                entities, ownerEntityId, dataType);
        return parm;
    }
    
}
