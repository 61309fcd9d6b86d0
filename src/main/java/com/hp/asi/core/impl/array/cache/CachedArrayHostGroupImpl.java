package com.hp.asi.core.impl.array.cache;

import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayHostGroup;
import com.hp.asi.core.api.array.attributes.ArrayHostGroupAttribute;

import java.util.List;
import java.util.Map;

/**
 * This class represents an ArrayHostGroup object.  It forwards all calls
 * to the wrapped ArrayHostGroup.
 * 
 */
public class CachedArrayHostGroupImpl implements ArrayHostGroup, Comparable<CachedArrayHostGroupImpl> {
    
    /**
     * This is the wrapped host group that all calls will be forwarded to.
     */
    private final ArrayHostGroup arrayHostGroup;
    
    /**
     * Constructor.
     * @param arrayHostGroup
     */
    public CachedArrayHostGroupImpl(ArrayHostGroup arrayHostGroup) {
        this.arrayHostGroup = arrayHostGroup;
    }

    /* (Javadoc inherited)
     * @see com.hp.asi.core.api.array.ArrayHostGroup#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        return arrayHostGroup.getDisplayName();
    }

    /* (Javadoc inherited)
     * @see com.hp.asi.core.api.array.ArrayHostGroup#getIdentifier()
     */
    @Override
    public String getIdentifier() {
        return arrayHostGroup.getIdentifier();
    }

    /* (Javadoc inherited)
     * @see com.hp.asi.core.api.array.ArrayHostGroup#getSupportedAttributes()
     */
    @Override
    public List<ArrayHostGroupAttribute> getSupportedAttributes() {
        return arrayHostGroup.getSupportedAttributes();
    }

    /* (Javadoc inherited)
     * @see com.hp.asi.core.api.array.ArrayHostGroup#modifyHostGroup(java.util.Map)
     */
    @Override
    public void modifyHostGroup(Map<ArrayHostGroupAttribute, List<String>> attrs) throws ArrayCommunicationException {
        arrayHostGroup.modifyHostGroup(attrs);
        
    }

    /* (Javadoc inherited)
     * @see com.hp.asi.core.api.array.ArrayHostGroup#queryAttributes(java.util.List)
     */
    @Override
    public Map<ArrayHostGroupAttribute, List<String>> queryAttributes(List<ArrayHostGroupAttribute> attrs) throws ArrayCommunicationException {
        return arrayHostGroup.queryAttributes(attrs);
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(CachedArrayHostGroupImpl other) { 
        return this.getIdentifier().compareTo(other.getIdentifier()); 
    }
}
