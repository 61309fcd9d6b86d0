package com.hp.asi.core.impl.vm.cache;

import com.hp.asi.core.api.vm.ManagedVCenter;

/**
 * Cache wrapper around a managed vcenter. Equality and hashing are delegated to the
 * wrapped object.
 *
 */
public class CachedManagedVCenterImpl implements ManagedVCenter, Comparable<CachedManagedVCenterImpl>
{
    /**
     * Inner cache class for managed VCenters.
     */
    class Cache
    {
        /**
         * Null means not loaded yet; getName() fills it on first use.
         */
        private String name;

        /**
         * Gets the name of the vcenter
         */
        public String getName ()
        {
            return name;
        }

        /**
         * Sets the name of the vcenter
         */
        public void setName (String name)
        {
            this.name = name;
        }

        /**
         * Updates any internal references. This cache holds no object references.
         *
         * @param replaceWith - RepopulateCache to use as comparison and replacement information.
         */
        void updateReferences (RepopulateCache replaceWith)
        {
            // No references to update.
        }
    }

    private final ManagedVCenter mvc;
    private Cache cache;

    public CachedManagedVCenterImpl (ManagedVCenter mvc)
    {
        this.cache = new Cache ();
        this.mvc = mvc;
    }

    Cache getCache ()
    {
        return cache;
    }

    void clearCache ()
    {
        // A fresh Cache makes the next getName() read from mvc again.
        cache = new Cache ();
    }

    void repopulateCache (Cache repoCache)
    {
        cache = repoCache;
    }

    void setInvalid ()
    {
        // Intentionally does nothing; the wrapped mvc is kept.
    }

    ManagedVCenter getWrappedObject ()
    {
        return mvc;
    }

    void updateReferences (RepopulateCache replaceWith)
    {
        cache.updateReferences (replaceWith);
    }

    @Override
    public String getName ()
    {
        // If mvc.getName() returns null, nothing is cached and every call goes back to mvc.
        String value = cache.getName ();
        if (value == null)
        {
            value = mvc.getName ();
            cache.setName (value);
        }
        return value;
    }

    @Override
    public int hashCode ()
    {
        // Equality and hashing use only mvc and ignore cached state, which keeps the two
        // consistent.
        return mvc.hashCode ();
    }

    @Override
    public boolean equals (Object obj)
    {
        if (obj instanceof CachedManagedVCenterImpl)
        {
            CachedManagedVCenterImpl other = (CachedManagedVCenterImpl) obj;
            return mvc.equals (other.mvc);
        }
        return false;
    }

    @Override
    public int compareTo (CachedManagedVCenterImpl o)
    {
        // Orders by name, so wrappers of different mvc objects with the same name compare as 0
        // though unequal; a null name throws NullPointerException.
        return getName ().compareTo (o.getName ()); // Compares two Unicode strings
    }
}
