package com.hp.asi.core.impl.vmmgmtdata;

import com.hp.asi.core.api.array.enums.ArrayPoolAccess;
import com.hp.asi.core.api.vmmgmtdata.StorageArrayView;
import com.hp.asi.core.api.vmmgmtdata.StoragePoolView;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable view of one pool inside a storage array. Equality and hashing are keyed on the owning
 * array plus the pool ID; capacities and the RAID lists play no part.
 */
public class StoragePoolViewImpl implements StoragePoolView
{

    private static final long serialVersionUID = 13000L;


    private StorageArrayView array;
    private String poolID;
    private String poolName;
    private String usedCapacity;
    private String totalCapacity;
    private String availableCapacity;
    private String allocatedCapacity;
    private boolean supportThinProvisioning = false;
    private List<String> supportedRaidLevel = new ArrayList<String>();
    private List<String> raidCapacities = new ArrayList<String>();
    
    /**
     * Defaults to NO_ACCESS, so the getter returns null only if null is set explicitly.
     */
    private ArrayPoolAccess poolAccess = ArrayPoolAccess.NO_ACCESS;

    /**
     * Returns the Detailed View of the StorageArray for a StoragePool  
     * @return an instance of StorageArrayView implementation class
     */
    @Override
    public StorageArrayView getArray()
    {
        return array;
    }

    /**
     * set the StorageArray for the StoragePool
     * @param array
     *            the array to set
     */
    public void setPoolArray(StorageArrayView array)
    {
        this.array = array;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public String getPoolName()
    {
        return poolName;
    }

    /**
     * set the pool name
     * @param poolName
     *            the poolName to set
     */
    public void setPoolName(String poolName)
    {
        this.poolName = poolName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPoolID()
    {
        return poolID;
    }

    /**
     * set the ID of StoragePool
     * @param poolID
     *            the poolID to set
     */
    public void setPoolID(String poolID)
    {
        this.poolID = poolID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTotalCapacity()
    {
        return totalCapacity;
    }

    /**
     * set the total capacity available on the Storage Pool
     * @param totalCapacity
     *            the totalCapacity to set
     */
    public void setTotalCapacity(String totalCapacity)
    {
        this.totalCapacity = totalCapacity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAvailableCapacity()
    {
        return availableCapacity;
    }

    /**
     * set the available capacity in StoragePool
     * @param availableCapacity
     *            the availableCapacity to set
     */
    public void setAvailableCapacity(String availableCapacity)
    {
        this.availableCapacity = availableCapacity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUsedCapacity()
    {
        return usedCapacity;
    }

    /**
     * set the used Capacity on the Storage Pool
     * @param usedCapacity
     *            the usedCapacity to set
     */
    public void setUsedCapacity(String usedCapacity)
    {
        this.usedCapacity = usedCapacity;
    }

    /**
     * {@inheritDoc}
     */ 
    @Override
    public String getProvisionedCapacity()
    {
        // The provisioned-capacity getter and setter both use the allocatedCapacity field, so the
        // two names refer to a single value.
        return allocatedCapacity;
    }

    /**
     * set the allocated Capacity on the Storage Pool or Provisioned capacity
     * @param allocatedCapacity
     *            the allocatedCapacity to set
     */
    public void setProvisionedCapacity(String allocatedCapacity)
    {
        this.allocatedCapacity = allocatedCapacity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getSupportedRaidLevels()
    {
        return supportedRaidLevel;
    }

    /**
     * set the List of All Supported RAID level On the Storage Pool
     * @param supportedRaidLevel
     *            the supportedRaidLevel to set
     */
    public void setSupportedRaidLevels(List<String> supportedRaidLevel)
    {
        // Stores the caller's list without copying. The getter then returns that same list.
        this.supportedRaidLevel = supportedRaidLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayPoolAccess getPoolAccess()
    {
        return poolAccess;
    }

    /**
     * @param poolAccess
     *            the poolAccess to set
     */
    public void setPoolAccess(ArrayPoolAccess poolAccess)
    {
        this.poolAccess = poolAccess;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getRaidCapacities()
    {
        return raidCapacities;
    }

    /**
     * set the List of RAID Capacities
     * @param raidCapacities
     *            the raidCapacities to set
     */
    public void setRaidCapacities(List<String> raidCapacities)
    {
        this.raidCapacities = raidCapacities;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isThinProvisioningSupported()
    {
        return supportThinProvisioning;
    }

    /**
     * set the ThinProvisioning Support on the StoragePool
     * @param supportThinProvisioning
     *            the supportThinProvisioning to set
     */
    public void setThinProvisioningSupport(boolean supportThinProvisioning)
    {
        this.supportThinProvisioning = supportThinProvisioning;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof StoragePoolViewImpl)
        {
            StoragePoolViewImpl otherInstance = (StoragePoolViewImpl)obj;
            // Equal only when both sides have a non-null array and those arrays are equal, and
            // both pool IDs are non-null and equal. Any null in those values gives false.
            if(this.array != null && otherInstance.array != null)
            {
                if(this.array.equals(otherInstance.array))
                {
                    if(this.poolID != null && otherInstance.poolID != null)
                    {
                        return this.poolID.equals(otherInstance.poolID);               
                    }
                }
            }                        
        }
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {   
      // Key used for hashing. With array ID "A1" and pool ID "P7", the key is "A1_P7". With an
      // array but a null pool ID, the key is "A1_null". Without an array, the key is the pool ID
      // alone.
      String arrayAndPoolId = null;
      if (this.array != null) {
          arrayAndPoolId = this.array.getArrayId()+ "_" + this.poolID;
    } else {
        arrayAndPoolId = this.poolID;
    }
    // When no array and no pool ID are set, the key is null and the hash is 0.
    return arrayAndPoolId == null ? 0 : arrayAndPoolId.hashCode();
    }
    
}
