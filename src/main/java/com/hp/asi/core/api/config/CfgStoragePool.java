package com.hp.asi.core.api.config;

import com.hp.asi.core.api.array.enums.ArrayPoolAccess;

import java.io.Serializable;

/**
 * <tt>CfgStoragePool</tt> pairs a storage pool of an array with the access configured for it
 */
public class CfgStoragePool implements Serializable
{

    /**
     * Serialization uid
     */
    private static final long serialVersionUID = 1L;

    /**
     * Pool id
     */
    private String poolId;

    /**
     * Pool name, null when the array does not name the pool
     */
    private String poolName;

    /**
     * Configured access
     */
    private ArrayPoolAccess access;

    /**
     * Constructs an instance of a storage pool.
     * 
     * @param poolId the pool id
     * @param poolName the pool name, or null
     * @param access the configured access
     */
    public CfgStoragePool(String poolId, String poolName, ArrayPoolAccess access)
    {
        this.poolId = poolId;
        this.poolName = poolName;
        this.access = access;
    }

    /**
     * @return the pool id
     */
    public String getPoolId()
    {
        return poolId;
    }

    /**
     * @return the pool name, or null
     */
    public String getPoolName()
    {
        return poolName;
    }

    /**
     * @return the configured access
     */
    public ArrayPoolAccess getAccess()
    {
        return access;
    }
}
