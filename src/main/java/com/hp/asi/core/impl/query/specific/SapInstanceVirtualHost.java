/*
 * Resolves the host of an SAP instance to a "Virtual Host" repository entity; this is the
 * virtual-host variant of AbstractSAPInstanceQuery, reached through one lazily created shared
 * instance. Unlike the physical variant it never returns null. A missing host becomes an unsaved
 * FakeEntity built from the caller's hostname, credentials and operating system. A stored host
 * whose credentials differ becomes an UpdateEntity carrying the new values. Otherwise the stored
 * entity is returned unchanged.
 */
package com.hp.asi.core.impl.query.specific;

import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.query.common.FakeEntity;
import com.hp.asi.core.impl.query.common.UpdateEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database query to create an entity of type SAP Instance with virtual host.
 *
 */
public class SapInstanceVirtualHost extends AbstractSAPInstanceQuery {

    private static SapInstanceVirtualHost singleton = null;
    /**
     * Parameter names of the Virtual Host entity type. They must match those names exactly, since
     * lookups and comparisons use equals.
     */
    private static final String HOSTNAME = "HostName";
    private static final String USERNAME = "Admin Username";
    private static final String PASSWORD = "Admin Password";
    private static final String VIRTUAL_HOST_ENTITY_TYPE = "Virtual Host";
    private static final String OPERATING_SYSTEM = "Operating System";

    public static synchronized SapInstanceVirtualHost getInstance() {
        if (singleton == null) {
            singleton = new SapInstanceVirtualHost();
        }
        return singleton;
    }

    @Override
    protected RepositoryEntity getHost(String hostHostname, String adminUsername,
            String adminPassword, String operatingSystem) {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        // Fetched before the existence check because both the create branch and the update branch
        // need the type's parameter definitions.
        RepositoryEntityType entityType =
                repositoryFactory.getEntityTypeByName(VIRTUAL_HOST_ENTITY_TYPE);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(HOSTNAME, hostHostname);
        List<RepositoryEntity> entities =
                repositoryFactory.getEntities(VIRTUAL_HOST_ENTITY_TYPE, params);
        if (entities.isEmpty()) {
            Map<RepositoryEntityTypeParameter, List<Object>> parameters =
                    new HashMap<RepositoryEntityTypeParameter, List<Object>>();
            // Only type parameters with one of the four known names receive a value. Any other
            // parameter of the type is left out of the map.
            for (RepositoryEntityTypeParameter parameter : entityType.getParameters()) {
                if (parameter.getName().equals(HOSTNAME)) {
                    parameters.put(parameter, Collections.singletonList((Object) hostHostname));
                } else if (parameter.getName().equals(USERNAME)) {
                    parameters.put(parameter, Collections.singletonList((Object) adminUsername));
                } else if (parameter.getName().equals(PASSWORD)) {
                    parameters.put(parameter, Collections.singletonList((Object) adminPassword));
                } else if (parameter.getName().equals(OPERATING_SYSTEM)) {
                    parameters.put(parameter, Collections.singletonList((Object) operatingSystem));
                }
            }
            return new FakeEntity(hostHostname, VIRTUAL_HOST_ENTITY_TYPE, parameters, entityType,
                    null);
        }
        RepositoryEntity entity = entities.get(0);
        // Assumes the stored entity has Admin Username and Admin Password, each with at least one
        // value; only the first value is compared.
        String existingUsername = (String) entity.getParameter(USERNAME).getValues().get(0);
        String existingPassword = (String) entity.getParameter(PASSWORD).getValues().get(0);
        // Only the credentials are compared, so a changed operating system on its own returns the
        // stored entity as it is. Example: stored username "admin" and given "root" gives an
        // update carrying all four values.
        if (!existingUsername.equals(adminUsername) || !existingPassword.equals(adminPassword)) {
            Map<RepositoryEntityTypeParameter, List<Object>> parameters =
                    new HashMap<RepositoryEntityTypeParameter, List<Object>>();
            parameters.put(entityType.getParameter(USERNAME),
                    Collections.singletonList((Object) adminUsername));
            parameters.put(entityType.getParameter(PASSWORD),
                    Collections.singletonList((Object) adminPassword));
            parameters.put(entityType.getParameter(HOSTNAME),
                    Collections.singletonList((Object) hostHostname));
            parameters.put(entityType.getParameter(OPERATING_SYSTEM),
                    Collections.singletonList((Object) operatingSystem));
            // Keeps the stored entity's name, description and timestamp; only the parameters are
            // replaced.
            return new UpdateEntity(entity, entity.getName(), entity.getDescription(), parameters,
                    entity.getTimestamp());
        }
        return entity;
    }

}
