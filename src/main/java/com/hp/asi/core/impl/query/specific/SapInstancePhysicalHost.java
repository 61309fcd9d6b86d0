/*
 * Resolves the host of an SAP instance to an existing "Physical Host" repository entity, looked up
 * by HostName; this is the physical-host variant of AbstractSAPInstanceQuery. One lazily created
 * instance is shared through getInstance.
 */
package com.hp.asi.core.impl.query.specific;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.util.LoggingHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database query to create an entity of type SAP Instance with physical host.
 *
 */
public class SapInstancePhysicalHost extends AbstractSAPInstanceQuery {

    private static SapInstancePhysicalHost singleton = null;
    private static final String PHYSICAL_HOST_ENTITY_TYPE = "Physical Host";
    private static final String HOST_HOSTNAME_PARAMETER = "HostName";

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized SapInstancePhysicalHost getInstance() {
        if (singleton == null) {
            singleton = new SapInstancePhysicalHost();
        }
        return singleton;
    }

    /**
     * Only the hostname is used for the lookup; the credentials and operating system are ignored
     * here. Returns the first match, or logs an error and returns null when the repository has
     * none, so no new entity is proposed.
     */
    @Override
    protected RepositoryEntity getHost(String hostHostname, String adminUsername,
            String adminPassword, String operatingSystem) {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(HOST_HOSTNAME_PARAMETER, hostHostname);
        List<RepositoryEntity> entities =
                repositoryFactory.getEntities(PHYSICAL_HOST_ENTITY_TYPE, params);
        if (entities.isEmpty()) {
            final String message =
                    "getHost method in SapInstancePhysicalHost failed to get host with hostname :"
                            + hostHostname;
            LoggingHelper.log(Severity.ERROR, "Failed to retrieve host:", message, null);
            return null;
        }
        return entities.get(0);
    }

}
