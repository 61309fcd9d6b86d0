/*
 * Compares a cached snapshot of a storage array, and of its disks, presentation paths, ports and
 * processors, against a freshly queried one, and turns the differences into change events
 * delivered through the factory. The check methods work out which attributes differ. They only
 * consider attributes named in the factory's interest-value maps, which the extract helpers select
 * by ObjectType. Each public-facing notify method first checks that the factory has listeners,
 * then starts a dedicated Thread subclass that queries and fires events away from the caller's
 * thread. Query failures are logged through handle and reported as exception events instead of add
 * or modify events. A synchronized static counter hands out event sequence numbers that wrap to
 * zero.
 */
package com.hp.asi.core.impl.array.cache;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayChangeEvent;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayDiskPresentationPath;
import com.hp.asi.core.api.array.ArrayPathChangeEvent;
import com.hp.asi.core.api.array.attributes.ArrayAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskPresentationPathAttribute;
import com.hp.asi.core.api.array.enums.ArrayEventType;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.array.enums.ObjectType;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

/**
 * All members are static; the only shared mutable state is the sequence counter below, and every
 * notify method works on the objects and factory passed to it.
 */
public class CacheChangeHelper {

    /**
     * Shared by all threads; it is read and written only inside the three synchronized static
     * methods at the end of the class, which keeps increments from being lost.
     */
    private static long eventSequenceNumber = 0;

    /**
     * Returns a map from each changed interesting attribute to its new values. If only the old
     * query fails, it returns every new value. If the new query fails, it rethrows that failure.
     * For example, with interest in A and B, old A=["1"], new A=["2"] and B equal on both sides,
     * the result is {A:["2"]}.
     */
    static Map<ArrayAttribute, List<String>> checkArrayForChanges(
                    CachedArrayImpl oldArray, CachedArrayImpl newArray,
                    Collection<Map<ObjectType, List<Object>>> interestValuesCol)
            throws ArrayCommunicationException {

        // Filled only when both queries succeed; returned empty when nothing differs.
        Map<ArrayAttribute, List<String>> changedAttributes =
            new HashMap<ArrayAttribute, List<String>>();

        // Extract array attributes
        List<ArrayAttribute> attributes = extractArrayAttributes(interestValuesCol);

        // These start as null and stay null when the matching query throws; the three-way choice
        // at the end depends on that.
        Map<ArrayAttribute, List<String>> oldAttributes = null;
        Map<ArrayAttribute, List<String>> newAttributes = null;
        ArrayCommunicationException gatherException = null;

        try {
            // A failure reading the cached side is only logged and never rethrown, because the
            // fresh values can still be reported.
            oldAttributes = oldArray.queryAttributes(attributes);
        } catch (ArrayCommunicationException ex) {
            handle("Failed to get old array attributes to check for changes", ex);
        }
        
        try {
            newAttributes = newArray.queryAttributes(attributes);
        } catch (ArrayCommunicationException ex) {
            handle("Failed to get new array attributes to check for changes", ex);
            // Kept so it can be rethrown after both queries have been attempted.
            gatherException = ex;
        }

        if ((oldAttributes != null) && (newAttributes != null)) {
            // Collect attribute changes if any
            for (ArrayAttribute attribute : attributes) {
                List<String> oldValues = oldAttributes.get(attribute);
                List<String> newValues = newAttributes.get(attribute);

                // newValues is dereferenced, so the new map must hold a list for every requested
                // attribute. A missing old value compares unequal and so counts as a change.
                if (!newValues.equals(oldValues)) {
                    changedAttributes.put(attribute, newValues);
                }
            }
        }
        
        // If only the old query failed, every new value is reported as if it had changed. If the
        // new query failed, that failure is rethrown to the caller.
        if ((oldAttributes == null) && (newAttributes != null)) {
            return newAttributes;
        } else if (newAttributes == null) {
            // When the new query threw, this holds that failure; it takes precedence even if the
            // old query failed as well.
            throw gatherException;
        } else {
            return changedAttributes;
        }
    }

    /**
     * Please do NOT modify the arrayPortList obtained from call to getAllArrayPorts()!
     * This list represents the ArrayPort objects in the old array and modifying the list 
     * (structurally) will have unintended consequences.
     * 
     * @param oldArray
     * @param newArray
     * @return
     * @throws ArrayCommunicationException
     */
    static Map<CachedArrayPortImpl, CachedArrayPortImpl> getArrayPortMap(
            CachedArrayImpl oldArray, CachedArrayImpl newArray)
            throws ArrayCommunicationException {

        // Keys are the ports currently on the array, and each value is the matching cached port,
        // or null for a port that is not in the cache. Cached ports that have disappeared produce
        // no entry, so callers must find removals themselves.
        Map<CachedArrayPortImpl, CachedArrayPortImpl> arrayPortMap = new HashMap<CachedArrayPortImpl, 
                CachedArrayPortImpl>();

        /* Do NOT modify this list */ 
        List<CachedArrayPortImpl> cachedPorts = null;
        List<CachedArrayPortImpl> currentPorts = null;
        
        // This is the cache's own list and is only read here, through indexOf and get.
        cachedPorts = oldArray.getCache().getAllArrayPorts();

        try {
            // A failure here is logged and turns into the empty result below instead of
            // propagating.
            currentPorts = newArray.getArrayPorts();
        } catch (ArrayCommunicationException ex) {

            handle("Failed to get new array ports to check for changes", ex);

        }

        if (currentPorts == null) {

            // The returned map is immutable, so callers must not try to put into it.
            return Collections.emptyMap();
        }
        
        for (CachedArrayPortImpl newPort : currentPorts) {

            int oldPortIndex = -1;
            if (cachedPorts != null) {

                // Matching relies on CachedArrayPortImpl.equals, and the first equal cached port
                // wins.
                oldPortIndex = cachedPorts.indexOf(newPort);          
            } 

            if (oldPortIndex != -1) {

                CachedArrayPortImpl oldPort = cachedPorts.get(oldPortIndex);
                arrayPortMap.put(newPort, oldPort);

            } else { // old port not found - newly added port

                // A null value marks a port that the cache did not know about.
                arrayPortMap.put(newPort, null);
            }
        }
        
        return arrayPortMap;
    }

    
    /*
     * Methods to extract interest values from map for different object types.
     */

    private static List<ArrayAttribute> extractArrayAttributes(
                    Collection<Map<ObjectType, List<Object>>> interestValuesCollection) {

        // A set keeps the union free of duplicates when several listeners register interest in the
        // same attribute.
        Set<ArrayAttribute> arrayAttrs = new HashSet<ArrayAttribute>();

        // Each map in the collection holds one registrant's interests keyed by object type; only
        // entries under ARRAY are read. Values that are not ArrayAttribute instances are silently
        // ignored.
        for (Map<ObjectType, List<Object>> interestValuesMap : interestValuesCollection) {
            Set<ObjectType> keys = interestValuesMap.keySet();
            for (ObjectType key : keys) {
                if (ObjectType.ARRAY.equals(key)) {
                    List<Object> values = interestValuesMap.get(key);
                    for (Object obj : values) {
                        if (obj instanceof ArrayAttribute) {
                            arrayAttrs.add((ArrayAttribute) obj);
                        }
                    }
                }
            }
        }

        // The list follows HashSet iteration order, so attribute order is not stable between
        // calls.
        return new ArrayList<ArrayAttribute>(arrayAttrs);
    }

    private static List<ArrayDiskAttribute> extractDiskAttributes(
                    Collection<Map<ObjectType, List<Object>>> interestValuesCollection) {

        // Same union-and-filter rule as for arrays, restricted to ARRAY_DISK entries that hold
        // ArrayDiskAttribute values.
        Set<ArrayDiskAttribute> arrayDiskAttrs = new HashSet<ArrayDiskAttribute>();

        for (Map<ObjectType, List<Object>> interestValuesMap : interestValuesCollection) {
            Set<ObjectType> keys = interestValuesMap.keySet();
            for (ObjectType key : keys) {
                if (ObjectType.ARRAY_DISK.equals(key)) {
                    List<Object> values = interestValuesMap.get(key);
                    for (Object obj : values) {
                        if (obj instanceof ArrayDiskAttribute) {
                            arrayDiskAttrs.add((ArrayDiskAttribute) obj);
                        }
                    }
                }
            }
        }

        return new ArrayList<ArrayDiskAttribute>(arrayDiskAttrs);
    }

    private static List<ArrayDiskPresentationPathAttribute> extractPathAttributes(
                    Collection<Map<ObjectType, List<Object>>> interestValuesCollection) {

        // Same union-and-filter rule, restricted to ARRAY_DISK_PRESENTATION_PATH entries that hold
        // ArrayDiskPresentationPathAttribute values.
        Set<ArrayDiskPresentationPathAttribute> arrayDiskPathAttrs = new HashSet<ArrayDiskPresentationPathAttribute>();

        for (Map<ObjectType, List<Object>> interestValuesMap : interestValuesCollection) {
            Set<ObjectType> keys = interestValuesMap.keySet();
            for (ObjectType key : keys) {
                if (ObjectType.ARRAY_DISK_PRESENTATION_PATH
                        .equals(key)) {
                    List<Object> values = interestValuesMap.get(key);
                    for (Object obj : values) {
                        if (obj instanceof ArrayDiskPresentationPathAttribute) {
                            arrayDiskPathAttrs
                                    .add((ArrayDiskPresentationPathAttribute) obj);
                        }
                    }
                }
            }
        }

        return new ArrayList<ArrayDiskPresentationPathAttribute>(
                        arrayDiskPathAttrs);
    }


    /**
     * Applies the same rules as the array comparison to one disk. A failed old query reports all
     * new values, a failed new query is rethrown, and otherwise only attributes whose value lists
     * differ are returned.
     */
    static Map<ArrayDiskAttribute, List<String>> checkArrayDiskForChanges(CachedArrayDiskImpl oldDisk,
                    CachedArrayDiskImpl newDisk,
                    Collection<Map<ObjectType, List<Object>>> interestValuesCollection)
            throws ArrayCommunicationException {
        
        Map<ArrayDiskAttribute, List<String>> changedAttributes = 
            new HashMap<ArrayDiskAttribute, List<String>>();
        
        // Extract disk attributes
        List<ArrayDiskAttribute> attributes = extractDiskAttributes(interestValuesCollection);
        
        Map<ArrayDiskAttribute, List<String>> oldAttributes = null;
        Map<ArrayDiskAttribute, List<String>> newAttributes = null;
        ArrayCommunicationException gatherException = null;

        try {
            // A failure here is logged only; a null old map makes the method report all new
            // values.
            oldAttributes = oldDisk.queryAttributes(attributes);
        } catch (ArrayCommunicationException ex) {
            handle("Failed to get old array disk attributes to check for changes", ex);
        }

        try {
            newAttributes = newDisk.queryAttributes(attributes);
        } catch (ArrayCommunicationException ex) {
            handle("Failed to get new array disk attributes to check for changes", ex);
            gatherException = ex;
        }
        
        if ((oldAttributes != null) && (newAttributes != null)) {

            // Collect attribute changes if any
            for (ArrayDiskAttribute attribute : attributes) {
                List<String> oldValues = oldAttributes.get(attribute);
                List<String> newValues = newAttributes.get(attribute);

                // As for arrays, every requested attribute must be present in the new map, and an
                // absent old value counts as a change.
                if (!newValues.equals(oldValues)) {
                    changedAttributes.put(attribute, newValues);
                }
            }
        }
        
        if ((oldAttributes == null) && (newAttributes != null)) {
            return newAttributes;
        } else if (newAttributes == null) {
            throw gatherException;
        } else {
            return changedAttributes;
        }
    }


    /**
     * Compares one presentation path like the other check methods, with extra handling for empty
     * attribute maps. For example, with interest in A and B, old {A:[x]} and new {} yields {A:[],
     * B:[]}; old {} and new {A:[x]} returns the new map unchanged.
     */
    static Map<ArrayDiskPresentationPathAttribute, List<String>> checkArrayPathForChanges(CachedArrayDiskPresentationPathImpl oldPath,
                    CachedArrayDiskPresentationPathImpl newPath,
                    Collection<Map<ObjectType, List<Object>>> interestValuesCollection)
            throws ArrayCommunicationException {
        
        Map<ArrayDiskPresentationPathAttribute, List<String>> changedAttributes = 
            new HashMap<ArrayDiskPresentationPathAttribute, List<String>>();
        
        // Extract path attributes
        List<ArrayDiskPresentationPathAttribute> attributes = extractPathAttributes(interestValuesCollection);
        
        Map<ArrayDiskPresentationPathAttribute, List<String>> oldAttributes = null;
        Map<ArrayDiskPresentationPathAttribute, List<String>> newAttributes = null;
        ArrayCommunicationException gatherException = null;

        try {
            // As in the other comparisons, an old-side failure is only logged and leads to
            // reporting every new value.
            oldAttributes = oldPath.queryAttributes(attributes);
        } catch (ArrayCommunicationException ex) {
            handle("Failed to get old array disk presentation path attributes to check for changes", ex);
        }

        try {
            newAttributes = newPath.queryAttributes(attributes);
        } catch (ArrayCommunicationException ex) {
            handle("Failed to get new array disk presentation path attributes to check for changes", ex);
            gatherException = ex;
        }
        
        // The early returns inside this block leave the method at once. Only the compare branch
        // and the clear-everything branch fall through to the final return of changedAttributes.
        if ((oldAttributes != null) && (newAttributes != null)) {

            /*
             * (a) Both maps empty: nothing to report.
             * (b) Only the old map empty: report all new attribute values.
             * (c) Only the new map empty: report empty values for every attribute.
             */
            if (oldAttributes.isEmpty() && newAttributes.isEmpty())
                return Collections.emptyMap();
            else if (oldAttributes.isEmpty() && !newAttributes.isEmpty())
                return newAttributes;
            else if (!newAttributes.isEmpty()) {
                // Collect attribute changes if any
                for (ArrayDiskPresentationPathAttribute attribute : attributes) {
                    // This is reached only when both maps are non-empty, so an attribute missing
                    // from the old map shows up as a change.
                    List<String> oldValues = oldAttributes.get(attribute);
                    List<String> newValues = newAttributes.get(attribute);
    
                    if (!newValues.equals(oldValues)) {
                        changedAttributes.put(attribute, newValues);
                    }
                }
            }
            else {
                // put empty values for every path attribute in the map
                for (ArrayDiskPresentationPathAttribute attribute : attributes) {
                    // An empty list, rather than a missing key, tells listeners that the attribute
                    // now has no value.
                    changedAttributes.put(attribute, new ArrayList<String>(0));
                }
            }
        }
        
        if ((oldAttributes == null) && (newAttributes != null)) {
            return newAttributes;
        } else if (newAttributes == null) {
            // When the new query threw, this holds that failure; it takes precedence over a failed
            // old query.
            throw gatherException;
        } else {
            return changedAttributes;
        }
    }


    /**
     * Event notification methods for Array ADD events. 
     */
    static Thread notifyNewArraysEvent(CachedArrayFactoryImpl factory,
            List<CachedArrayImpl> newArrays) {

        // Stays null when no listener is registered, so nothing runs. Otherwise the started thread
        // is returned, so the caller can join it.
        Thread thread = null;        

        if (hasActiveListeners(factory)) {
            // Notify event listeners
            thread = new ArrayAddedEventThread(factory, newArrays);
            // Started at once; querying attributes and firing events happen on this thread, not on
            // the caller's.
            thread.start();
        }
        
        return thread;
    }

    /**
     * Queries each newly added array and fires one ADD event per array. If the attribute query
     * fails, it fires an exception event instead.
     */
    private static class ArrayAddedEventThread extends Thread {
        private CachedArrayFactoryImpl factory;
        private List<CachedArrayImpl> newArrays;
        /**
         * Stamped on every event this thread produces.
         */
        private ObjectType objectType = ObjectType.ARRAY;

        public ArrayAddedEventThread(CachedArrayFactoryImpl factory,
                                     List<CachedArrayImpl> newArrays) {
            super();
            setName("Array added event thread");
            this.factory = factory;
            // The copy keeps later changes to the caller's list from affecting the loop in run.
            this.newArrays = new ArrayList<CachedArrayImpl>(newArrays);
        }

        @Override
        public void run() {
            // Interests are read when the thread runs, not when it is created, so listeners that
            // register in between are included.
            List<ArrayAttribute> attributes = extractArrayAttributes(
                    factory.getAllInterestValues());

            for (CachedArrayImpl array : newArrays) {
                String arrayName = array.getName();
                String arrayDisplayName = array.getDisplayName();
                ArrayType arrayType = array.getType();
                Map<ArrayAttribute, List<String>> attrs = null;
                ArrayCommunicationException gatherException = null;

                // Get attributes
                try {
                    // A failed query leaves attrs null, so the exception event carries no
                    // attributes.
                    attrs = array.queryAttributes(attributes);
                } catch (ArrayCommunicationException ex) {
                    // Report exception event
                    handle(
                        "Failed to query attributes for a newly added array " + arrayName, ex);
                    gatherException = ex;
                }

                // The array's name and display name fill both the array fields and the object
                // fields, because the object being reported is the array itself.
                ArrayChangeEvent<ArrayAttribute> event =
                    new ArrayChangeEvent<ArrayAttribute>(
                        arrayName, arrayDisplayName, arrayType,
                        this.objectType,
                        arrayName, arrayDisplayName,
                        attrs, ArrayEventType.ADD);

                // Exactly one event per array goes to either the add or the exception channel.
                if (gatherException == null) {
                    factory.fireAddEvent(event);
                } else {
                    //report exception
                    factory.fireExceptionEvent(event);
                }
            }
        }
    }

    /**
     * Returns the started thread, or null when there are no listeners, so the caller can wait for
     * the comparison to finish.
     */
    static Thread notifyArrayModifiedEvent(CachedArrayFactoryImpl factory,
            CachedArrayImpl oldArray, CachedArrayImpl newArray) {

        Thread thread = null;

        if (hasActiveListeners(factory)) {
            // Notify event listeners
            thread = new ArrayModifiedEventThread(factory, oldArray, newArray);
            thread.start();
        }
        
        return thread;
    }
    
    /**
     * Holds the old and new array by reference and runs checkArrayForChanges on them off the
     * caller's thread.
     */
    private static class ArrayModifiedEventThread extends Thread {
        private CachedArrayFactoryImpl factory;
        private CachedArrayImpl oldArray;
        private CachedArrayImpl newArray;
        private ObjectType objectType = ObjectType.ARRAY;

        public ArrayModifiedEventThread(CachedArrayFactoryImpl factory, 
                CachedArrayImpl oldArray, CachedArrayImpl newArray) {
            super();
            setName("Array modified event thread");
            this.factory = factory;
            this.oldArray = oldArray;
            this.newArray = newArray;
        }

        @Override
        public void run() {
            // Names and type come from the new snapshot, so a rename shows its current name.
            String arrayName = this.newArray.getName();
            String arrayDisplayName = this.newArray.getDisplayName();
            ArrayType arrayType = this.newArray.getType();
            ArrayCommunicationException e = null;
            Map<ArrayAttribute, List<String>> attrs = null;

            try {
                // Only a failure of the new query reaches the catch; an old-side failure instead
                // yields every new value as a change.
                attrs = checkArrayForChanges(oldArray, newArray, factory.getAllInterestValues());
            } catch (ArrayCommunicationException ex) {
                e = ex;
            }

            // On failure, attrs is still null, and the event goes to the exception channel with
            // MODIFY as its type.
            if (e != null) {
                // Notify event listeners
                ArrayChangeEvent<ArrayAttribute> event =
                    new ArrayChangeEvent<ArrayAttribute>(
                        arrayName, arrayDisplayName, arrayType,
                        this.objectType,
                        arrayName, arrayDisplayName,
                        attrs, ArrayEventType.MODIFY);

                factory.fireExceptionEvent(event);
            } else {
                // No event is fired when nothing differs, so listeners see only real
                // modifications.
                if ((attrs != null) && !attrs.isEmpty()) {
                    // Notify event listeners
                    ArrayChangeEvent<ArrayAttribute> event =
                        new ArrayChangeEvent<ArrayAttribute>(
                            arrayName, arrayDisplayName, arrayType,
                            this.objectType,
                            arrayName, arrayDisplayName,
                            attrs, ArrayEventType.MODIFY);
                    factory.fireModifyEvent(event);
                }
            }
        }
    }

    /**
     * Event notification methods for Array Processor CHANGE events.
     */

    static Thread notifyArrayProcessorChangeEvent(CachedArrayFactoryImpl factory,
            CachedArrayImpl oldArray, CachedArrayImpl newArray) {

        // Null when there are no listeners; otherwise the started thread that reports processor
        // additions and removals.
        Thread thread = null;        

        if (hasActiveListeners(factory)) {

            // Notify event listeners
            thread =  new ArrayProcessorChangeEventThread(
                factory, oldArray, newArray);
            thread.start();
        }
        
        return thread;
    }
    
    /**
     * Fires one event per added or removed processor identifier. The event type (ADD or REMOVE)
     * comes from the map key, but every event is delivered through fireModifyEvent.
     */
    private static class ArrayProcessorChangeEventThread extends Thread {
        private CachedArrayFactoryImpl factory;
        private CachedArrayImpl oldArray;
        private CachedArrayImpl newArray;
        /**
         * Processors are reported as their own object type, not as attributes of the array.
         */
        private ObjectType objectType = ObjectType.ARRAY_PROCESSOR;

        public ArrayProcessorChangeEventThread(CachedArrayFactoryImpl factory, 
                CachedArrayImpl oldArray, CachedArrayImpl newArray) {
            super();
            setName("Array processor change event thread");
            this.factory = factory;
            this.oldArray = oldArray;
            this.newArray = newArray;
        }

        @Override
        public void run() {
            String arrayName = this.newArray.getName();
            String arrayDisplayName = this.newArray.getDisplayName();
            ArrayType arrayType = this.newArray.getType();

            // This call never throws; on a query failure it returns an empty map, so the loop
            // fires nothing.
            Map<ArrayEventType, List<String>> changes = checkArrayProcessorForChanges(oldArray, newArray);

            for (Map.Entry<ArrayEventType, List<String>> entry : changes.entrySet()) {
                List<String> cpuIds = entry.getValue();

                // Lists can be empty, for example REMOVE when nothing went away; an empty list
                // fires no events.
                if (cpuIds != null) {
                    for (String cpuId : cpuIds) {
                        // The identifier serves as both object id and display name, and the
                        // attribute map is null because only membership changed.
                        ArrayChangeEvent<ArrayAttribute> event =
                            new ArrayChangeEvent<ArrayAttribute>(
                                arrayName, arrayDisplayName, arrayType,
                                this.objectType,
                                cpuId, cpuId,
                                null, entry.getKey());

                        factory.fireModifyEvent(event);
                    }
                }
            }
        }
    }

    /**
     * Compares processor identifiers in the cache with those on the live array. For example, old
     * [c0,c1] and new [c1,c2] give REMOVE [c0] and ADD [c2]. Empty old gives ADD with every new
     * id. Empty new with a non-empty old list adds no entries, so no removals are reported.
     */
    static Map<ArrayEventType, List<String>> checkArrayProcessorForChanges(CachedArrayImpl oldArray,
                                                                           CachedArrayImpl newArray) {

        Map<ArrayEventType, List<String>> changes = new HashMap<ArrayEventType, List<String>>();

        // The old list comes straight from the cache without querying the device.
        List<String> oldProcessors = oldArray.getCache().getAllProcessorIdentifiers();

        try {

            // Copied because the removeAll below modifies it, and the list returned by the array
            // must stay untouched.
            List<String> newProcessors = new ArrayList<String>(
                 newArray.getProcessorIdentifiers()); 

            if (oldProcessors == null || oldProcessors.isEmpty()) {

                if (newProcessors != null && !newProcessors.isEmpty()) {
                    changes.put(ArrayEventType.ADD, newProcessors);
                }

            } else {

                if (newProcessors != null && !newProcessors.isEmpty()) {
                    // Removed ids are old minus new. This is computed before newProcessors is
                    // trimmed; in the reverse order, shared ids would wrongly stay in the removed
                    // list.
                    List<String> removedProcessors = new ArrayList<String>(oldProcessors);
                    removedProcessors.removeAll(newProcessors);
                    // After this, newProcessors holds only ids not seen before; for old [c0,c1]
                    // and new [c1,c2] that leaves [c2].
                    newProcessors.removeAll(oldProcessors);
                    changes.put(ArrayEventType.REMOVE, removedProcessors);
                    changes.put(ArrayEventType.ADD, newProcessors);
                }
            }

            return changes;

        } catch (ArrayCommunicationException ex) {

                // The failure is logged and an immutable empty map is returned, so the thread has
                // nothing to announce.
                handle ("Failed to query for new array processors", ex);
                return Collections.emptyMap();
        }
    }

    /**
     * Event notification methods for Array REMOVE events.
     */
    
    static Thread notifyArraysRemovedEvent(CachedArrayFactoryImpl factory,
            Collection<CachedArrayImpl> removedArrays) {

        // Null when there are no listeners; otherwise the thread that fires one REMOVE event per
        // array.
        Thread thread = null;

        if (hasActiveListeners(factory)) {
            
            // Notify event listeners
            thread = new ArrayRemovedEventThread(factory, removedArrays);
            thread.start();
        }
        
        return thread;
    }
    
    /**
     * Builds REMOVE events from what is still known locally, because a removed array is not
     * queried again.
     */
    private static class ArrayRemovedEventThread extends Thread {

        CachedArrayFactoryImpl factory;
        List<CachedArrayImpl> removedArrays;
        private ObjectType objectType = ObjectType.ARRAY;

        public ArrayRemovedEventThread(CachedArrayFactoryImpl factory, 
                                       Collection<CachedArrayImpl> removedArrays) {

            super();
            setName("Array removed event thread");
            this.factory = factory;
            // The copy shields the loop from later changes to the caller's collection.
            this.removedArrays = new ArrayList<CachedArrayImpl>(removedArrays);
        }

        @Override
        public void run() {
            for (CachedArrayImpl array : removedArrays) {
                String arrId = null;
                String arrUid = null;
                String arrDispName = null;
                ArrayType arrType = null;
                Map<ArrayAttribute, List<String>> attrs = null;
                
                // Cached data is preferred because it includes the last known attributes. The
                // fallback to the wrapped object gives identity only, so attrs stays null on that
                // path.
                CachedArrayImpl.Cache cache = array.getCache();
                
                if (null != cache) {
                    arrId = cache.getName();
                    // The array name is used as both the array id and the object id.
                    arrUid = arrId;
                    arrDispName = cache.getDisplayName();
                    arrType = cache.getType();
                    attrs = cache.getCachedAttributes();
                } else {
                    Array cachedArray = array.getWrappedObject();
                    // if neither the cache nor the wrapped objects are available
                    // to cross check array removal don't send the event.
                    if (null == cachedArray) {
                        // An array with neither a cache nor a wrapped object cannot be identified,
                        // so no event is sent for it.
                        continue;
                    }
                    arrId = cachedArray.getName();
                    arrUid = arrId;
                    arrDispName = cachedArray.getDisplayName();
                    arrType = cachedArray.getType();
                }

                // Notify event listeners
                ArrayChangeEvent<ArrayAttribute> event =
                    new ArrayChangeEvent<ArrayAttribute>(
                            arrId, arrDispName, arrType, 
                            this.objectType,
                            arrUid, arrDispName,
                            attrs, ArrayEventType.REMOVE);
                // Removal events always go to the remove channel; nothing in this loop produces an
                // exception event.
                factory.fireRemoveEvent(event);
            }
        }
    }

    /**
     * Event notification methods for Array Disk ADD events.
     */
    
    static Thread notifyNewDisksEvent(CachedArrayFactoryImpl factory,
            Collection<CachedArrayDiskImpl> newDisks) {

        // Null when there are no listeners; otherwise the thread that announces newly found disks.
        Thread thread = null;

        if (hasActiveListeners(factory)) {
            // Notify event listeners
            thread = new DiskAddedEventThread(factory, newDisks);
            thread.start();
        }
        
        return thread;
    }
    
    /**
     * Fires one ADD event per new disk, or an exception event when the disk's attribute query
     * fails.
     */
    private static class DiskAddedEventThread extends Thread {
        private CachedArrayFactoryImpl factory;
        private List<CachedArrayDiskImpl> newDisks;
        private ObjectType objectType = ObjectType.ARRAY_DISK;

        public DiskAddedEventThread(CachedArrayFactoryImpl factory,
                Collection<CachedArrayDiskImpl> newDisks) {
            super();
            setName("Disk added event thread");
            this.factory = factory;
            // The copy keeps the caller's collection independent of the running thread.
            this.newDisks = new ArrayList<CachedArrayDiskImpl>(newDisks);
        }

        @Override
        public void run() {
            // Extracted once per run and reused for every disk in the batch.
            List<ArrayDiskAttribute> attributes = extractDiskAttributes(
                    factory.getAllInterestValues());

            for (CachedArrayDiskImpl disk : newDisks) {
                // The owning array supplies the array name, display name and type in each disk
                // event.
                CachedArrayImpl oldArray = disk.getArray();
                String arrayName = oldArray.getName();
                String arrayDisplayName = oldArray.getDisplayName();
                ArrayType arrayType = oldArray.getType();
                String diskId = disk.getIdentifier();
                String diskDispName = null;
                Map<ArrayDiskAttribute, List<String>> attrs = null;
                ArrayCommunicationException gatherException = null;

                try {
                    // A display-name failure is only logged and leaves the name null; the event is
                    // still sent through the normal channel.
                    diskDispName = disk.getDiskDisplayName();
                } catch (ArrayCommunicationException ex) {
                    handle(
                        "Failed to get display name for the newly added disk " + diskId, ex);
                }

                // Get attributes
                try {
                    attrs = disk.queryAttributes(attributes);
                } catch (ArrayCommunicationException ex) {
                    handle(
                        "Failed to query attributes for a newly added disk " + diskId, ex);
                    // Only an attribute-query failure turns the event into an exception event.
                    gatherException = ex;
                }

                ArrayChangeEvent<ArrayDiskAttribute> event =
                    new ArrayChangeEvent<ArrayDiskAttribute>(
                        arrayName, arrayDisplayName, arrayType,
                        this.objectType,
                        diskId, diskDispName, attrs,
                        ArrayEventType.ADD);

                if (gatherException == null) {
                    factory.fireAddEvent(event);
                } else {
                    //report exception
                    factory.fireExceptionEvent(event);
                }
            }
        }
    }
    
    /**
     * Event notification methods for Array Disk MODIFIED events.
     */

    static Thread notifyDiskModifiedEvent(CachedArrayFactoryImpl factory,
            CachedArrayDiskImpl oldDisk, CachedArrayDiskImpl newDisk) {

        // Null when there are no listeners; otherwise the thread that compares the two disk
        // snapshots.
        Thread thread = null;

        if (hasActiveListeners(factory)) {
            // Notify event listeners
            thread = new DiskModifiedByComparisonEventThread(factory, oldDisk, newDisk);
            thread.start();
        }
        
        return thread;
    }

    /**
     * Runs checkArrayDiskForChanges on the two snapshots and fires MODIFY only when attributes
     * differ, or an exception event when the new query fails.
     */
    private static class DiskModifiedByComparisonEventThread extends Thread {
        private CachedArrayFactoryImpl factory;
        private CachedArrayDiskImpl oldDisk;
        private CachedArrayDiskImpl newDisk;
        private ObjectType objectType = ObjectType.ARRAY_DISK;

        public DiskModifiedByComparisonEventThread(CachedArrayFactoryImpl factory, 
                CachedArrayDiskImpl oldDisk, CachedArrayDiskImpl newDisk) {
            super();
            setName("Disk modified by comparison event thread");
            this.factory = factory;
            this.oldDisk = oldDisk;
            this.newDisk = newDisk;
        }

        @Override
        public void run() {
            // Array details come from the new disk's owning array.
            CachedArrayImpl oldArray = this.newDisk.getArray();
            String arrayName = oldArray.getName();
            String arrayDisplayName = oldArray.getDisplayName();
            ArrayType arrayType = oldArray.getType();
            String diskId = this.newDisk.getIdentifier();
            String diskDisplayName = null;
            ArrayCommunicationException gatherException = null;
            
            try {
                // A failure here leaves the display name null and does not stop the comparison.
                diskDisplayName = this.newDisk.getDiskDisplayName();
            } catch (ArrayCommunicationException ex) {
                handle(
                    "Failed to get display name for the modified disk " + diskId, ex);
            }

            Map<ArrayDiskAttribute, List<String>> attrs = null;
            try {
                // As in the array case, an old-side failure yields all new values rather than an
                // exception.
                attrs = checkArrayDiskForChanges(oldDisk, newDisk, factory.getAllInterestValues());
            } catch (ArrayCommunicationException ex) {
                handle(
                    "Failed to query attributes for the modified disk " + diskId, ex);
                gatherException = ex;
            }

            // attrs is null on this path, because the assignment never completed.
            if (gatherException != null) {
                // Notify event listeners
                ArrayChangeEvent<ArrayDiskAttribute> event =
                    new ArrayChangeEvent<ArrayDiskAttribute>(
                        arrayName, arrayDisplayName, arrayType,
                        this.objectType,
                        diskId, diskDisplayName, attrs,
                        ArrayEventType.MODIFY);

                factory.fireExceptionEvent(event);
            } else {
                // An empty result means no change, and nothing is sent.
                if ((attrs != null) && !attrs.isEmpty()) {
                    // Notify event listeners
                    ArrayChangeEvent<ArrayDiskAttribute> event =
                        new ArrayChangeEvent<ArrayDiskAttribute>(
                            arrayName, arrayDisplayName, arrayType,
                            this.objectType,
                            diskId, diskDisplayName, attrs,
                            ArrayEventType.MODIFY);
                    factory.fireModifyEvent(event);
                }
            }
        }
    }


    /**
     * The two lists are paired by index, so modifiedAttributes needs at least as many entries as
     * modifiedDisks. The attributes are already computed by the caller, so no comparison is made,
     * and no thread handle is returned.
     */
    static void notifyDisksModifiedEvent(CachedArrayFactoryImpl factory,
                                             List<CachedArrayDiskImpl> modifiedDisks,
                                             List<Map<ArrayDiskAttribute, List<String>>> modifiedAttributes) {

        // Without listeners, the precomputed changes are simply dropped.
        if (hasActiveListeners(factory)) {

            // Notify event listeners
            DiskModifiedByChangeEventThread eventThread = new DiskModifiedByChangeEventThread(factory, modifiedDisks,
                                                                                              modifiedAttributes);

            eventThread.start();
        }
    }

    private static class DiskModifiedByChangeEventThread extends Thread {

        private final CachedArrayFactoryImpl factory;
        private final List<CachedArrayDiskImpl> modifiedDisks;
        private final ObjectType objectType = ObjectType.ARRAY_DISK;
        private final List<Map<ArrayDiskAttribute, List<String>>> modifiedAttributes;

        public DiskModifiedByChangeEventThread(CachedArrayFactoryImpl factory,
                                               List<CachedArrayDiskImpl> modifiedDisks,
                                               List<Map<ArrayDiskAttribute, List<String>>> modifiedAttributes) {

            super();
            setName("Disk modified by change event thread");
            this.factory = factory;
            // Both lists are copied so the index pairing cannot be disturbed by the caller after
            // the thread starts.
            this.modifiedDisks = new ArrayList<CachedArrayDiskImpl>(modifiedDisks);
            this.modifiedAttributes = new ArrayList<Map<ArrayDiskAttribute, List<String>>>(modifiedAttributes);
        }

        @Override
        public void run() {

            // Entry i of the attribute list belongs to disk i.
            for (int i = 0; i < modifiedDisks.size(); i++) {

                CachedArrayDiskImpl modifiedDisk = modifiedDisks.get(i);
                Map<ArrayDiskAttribute, List<String>> attrs = modifiedAttributes.get(i);

                // Events are fired one after another on this thread, through the private overload
                // below.
                notifyDiskModifiedEvent(factory, modifiedDisk, objectType, attrs);

            }
        }
    }

    /**
     * Fires a MODIFY event carrying the given attributes unconditionally, even when the map is
     * empty or null, unlike the comparison thread. It runs on whichever thread calls it.
     */
    private static void notifyDiskModifiedEvent(CachedArrayFactoryImpl factory,
                                                CachedArrayDiskImpl modifiedDisk,
                                                ObjectType objectType,
                                                Map<ArrayDiskAttribute, List<String>> modifiedAttributes) {

        
        // The owning array supplies the array fields of the event.
        CachedArrayImpl oldArray = modifiedDisk.getArray();
        String arrayName = oldArray.getName();
        String arrayDisplayName = oldArray.getDisplayName();
        ArrayType arrayType = oldArray.getType();
        String diskId = modifiedDisk.getIdentifier();
        String diskDisplayName = null;

        try {
            // A failure here is logged and the event goes out with a null display name.
            diskDisplayName = modifiedDisk.getDiskDisplayName();
        } catch (ArrayCommunicationException ex) {
            handle("Failed to get display name for the modified disk " + diskId, ex);
        }

        // Notify event listeners
        ArrayChangeEvent<ArrayDiskAttribute> event
            = new ArrayChangeEvent<ArrayDiskAttribute>(
                arrayName,
                arrayDisplayName,
                arrayType,
                objectType,
                diskId,
                diskDisplayName,
                modifiedAttributes,
                ArrayEventType.MODIFY);

        factory.fireModifyEvent(event);

    }


    /**
     * Event notification methods for Array Disk REMOVE events.
     */
    
    static Thread notifyDisksRemovedEvent(CachedArrayFactoryImpl factory,
            Collection<CachedArrayDiskImpl> removedDisks) {

        // Null when there are no listeners; otherwise the thread that announces removed disks.
        Thread thread = null;

        if (hasActiveListeners(factory)) {
            // Notify event listeners
            thread = new DiskRemovedEventThread(factory, removedDisks);
            thread.start();
        }
        
        return thread;
    }

    /**
     * Fires one REMOVE event per disk, using cached data where it exists, because removed disks
     * are not queried again.
     */
    private static class DiskRemovedEventThread extends Thread {
        private final CachedArrayFactoryImpl factory;
        private final List<CachedArrayDiskImpl> removedDisks;
        private final ObjectType objectType = ObjectType.ARRAY_DISK;

        public DiskRemovedEventThread(CachedArrayFactoryImpl factory,
                Collection<CachedArrayDiskImpl> removedDisks) {
            super();
            setName("Disk removed event thread");
            this.factory = factory;
            this.removedDisks = new ArrayList<CachedArrayDiskImpl>(removedDisks);
        }

        @Override
        public void run() {
            for (CachedArrayDiskImpl disk : removedDisks) {
                String arrId = null;
                String arrDispName = null;
                ArrayType arrType = null;
                String diskId = null;
                String diskDispName = null;
                Map<ArrayDiskAttribute, List<String>> attrs = null;
                
                // With a cache, everything including attributes comes from it. A cache whose array
                // is null causes the disk to be skipped entirely.
                CachedArrayDiskImpl.Cache cache = disk.getCache();
                if (null != cache) {
                    CachedArrayImpl array = cache.getArray();
                    if (null == array) {
                        continue;
                    }
                    arrId = array.getName();
                    arrDispName = array.getDisplayName();
                    arrType = array.getType();
                    diskId = cache.getIdentifier();
                    diskDispName = cache.getDiskDisplayName();
                    attrs = cache.getCachedAttributes();
                } else {
                    // The fallback yields only the disk id and, if known, the array. Display name
                    // and attributes stay null.
                    ArrayDisk cachedDisk = disk.getWrappedObject();
                    // skip this disk if the wrapped disk is gone
                    if (null == cachedDisk) {
                        continue;
                    }
                    diskId = cachedDisk.getIdentifier();
                    Array array = cachedDisk.getArray();
                    // If the wrapped disk has no array, the event is still sent, with null array
                    // fields.
                    if (null != array) {
                        arrId = array.getName();
                        arrDispName = array.getDisplayName();
                        arrType = array.getType();
                    }
                }
                
                // Notify event listeners
                ArrayChangeEvent<ArrayDiskAttribute> event =
                    new ArrayChangeEvent<ArrayDiskAttribute>(
                            arrId, arrDispName, arrType, 
                            this.objectType,
                            diskId, diskDispName, attrs,
                            ArrayEventType.REMOVE);
                
                factory.fireRemoveEvent(event);
            }
        }
    }

    /**
     * Event notification methods for Array Disk Path ADD events.
     */
    
    static Thread notifyNewPathsEvent(CachedArrayFactoryImpl factory,
            List<CachedArrayDiskPresentationPathImpl> newPaths) {

        // Null when there are no listeners; otherwise the thread that announces new presentation
        // paths.
        Thread thread = null;

        if (hasActiveListeners(factory)) {
            // Notify event listeners
            thread = new PathAddedEventThread(factory, newPaths);
            thread.start();
        }
        
        return thread;
    }
        
    /**
     * Delegates each path to notifyNewPathEvent, so every path gets its own add or exception
     * event.
     */
    private static class PathAddedEventThread extends Thread {
        private CachedArrayFactoryImpl factory;
        private List<CachedArrayDiskPresentationPathImpl> newPaths;
        private ObjectType objectType = ObjectType.ARRAY_DISK_PRESENTATION_PATH;

        public PathAddedEventThread(CachedArrayFactoryImpl factory,
                List<CachedArrayDiskPresentationPathImpl> newPaths) {
            super();
            setName("Disk paths added event thread");
            this.factory = factory;
            // The copy keeps the loop independent of the caller's list.
            this.newPaths = new ArrayList<CachedArrayDiskPresentationPathImpl>(newPaths);
        }

        @Override
        public void run() {
            for (CachedArrayDiskPresentationPathImpl path : newPaths) {
                notifyNewPathEvent(factory, path, objectType);
            }
        }
    }
    
    /**
     * Identifies a new path by its disk id, array and host port WWNs and LUN, and attaches its
     * interesting attributes. It fires ADD, or an exception event when the attribute query fails.
     */
    private static void notifyNewPathEvent(CachedArrayFactoryImpl factory,
            CachedArrayDiskPresentationPathImpl newPath,
            ObjectType objectType) {

        CachedArrayImpl array = newPath.getArray();
        String arrayName = array.getName();
        String arrayDisplayName = array.getDisplayName();
        ArrayType arrayType = array.getType();
        String pathId = null;
        String pathDispName = null;
        // The port WWNs and LUN are read directly from the path, with no exception handling around
        // them.
        WWN arrayPort = newPath.getArrayPortWWN();
        WWN hostPort = newPath.getHostPortWWN();
        Long lun = newPath.getLUN();
        String diskId = null;
        Map<ArrayDiskPresentationPathAttribute, List<String>> attrs = null;
        ArrayCommunicationException gatherException = null;
        
        // Extracted on each call, so a batch of paths re-reads the interest values once per path.
        List<ArrayDiskPresentationPathAttribute> attributes =
            extractPathAttributes(factory.getAllInterestValues());

        ArrayDisk disk = null;

        // Any Throwable from the disk lookup is only logged, leaving diskId null, and the event is
        // still sent normally.
        try {
            disk = newPath.getArrayDisk();
        } catch (Throwable ex) {
            handle("Failed to get array disk belong to path " + pathId, ex);
        }
        
        if (null != disk) {
            diskId = disk.getIdentifier();
        }

        // Get attributes
        try {
            attrs = newPath.queryAttributes(attributes);
        } catch (ArrayCommunicationException ex) {
            handle("Failed to get path attributes for path " + pathId, ex);
            // Only the attribute-query failure decides between the add and exception channels.
            gatherException = ex;
        }
        
        // Send notification.
        ArrayPathChangeEvent event = new ArrayPathChangeEvent(
                arrayName, arrayDisplayName, arrayType, 
                objectType,
                pathId, pathDispName, attrs,
                diskId, arrayPort, hostPort, lun, ArrayEventType.ADD);
        
        if (gatherException == null) {
            factory.fireAddEvent(event);
        } else {
            //report exception
            factory.fireExceptionEvent(event);
        }
    }


    /**
     * Event notification methods for Array Disk Path REMOVE events.
     */
    
    static Thread notifyPathsRemovedEvent(CachedArrayFactoryImpl factory,
            Collection<CachedArrayDiskPresentationPathImpl> removedPaths) {

        // Null when there are no listeners; otherwise the thread that announces removed paths.
        Thread thread = null;

        if (hasActiveListeners(factory)) {
            // Notify event listeners
            thread = new PathRemovedEventThread(factory, removedPaths);
            thread.start();
        }
        
        return thread;
    }
        
    /**
     * Delegates each removed path to notifyPathRemovedEvent.
     */
    private static class PathRemovedEventThread extends Thread {
        private CachedArrayFactoryImpl factory;
        private List<CachedArrayDiskPresentationPathImpl> removedPaths;
        private ObjectType objectType = ObjectType.ARRAY_DISK_PRESENTATION_PATH;

        public PathRemovedEventThread(CachedArrayFactoryImpl factory,
                Collection<CachedArrayDiskPresentationPathImpl> removedPaths) {
            super();
            setName("Disk paths removed event thread");
            this.factory = factory;
            // The copy keeps the loop independent of the caller's collection.
            this.removedPaths = 
                new ArrayList<CachedArrayDiskPresentationPathImpl>(removedPaths);
        }

        @Override
        public void run() {
            for (CachedArrayDiskPresentationPathImpl path : this.removedPaths) {
                notifyPathRemovedEvent(factory, path, objectType);
            }
        }
    }
    
    /**
     * Builds a REMOVE event from cached data where possible, otherwise from the wrapped path.
     * Without either, it returns with no event.
     */
    private static void notifyPathRemovedEvent(CachedArrayFactoryImpl factory,
            CachedArrayDiskPresentationPathImpl removedPath,
            ObjectType objectType) {

        String pathId = null;
        String pathDispName = null;
        WWN arrayPort = null;
        WWN hostPort = null;
        Long lun = null;
        String arrayName = null;
        String arrayDisplayName = null;
        ArrayType arrayType = null;
        String diskId = null;
        Map<ArrayDiskPresentationPathAttribute, List<String>> attrs = null;
        
        CachedArrayDiskPresentationPathImpl.Cache cache = removedPath.getCache();

        if (null == cache) {
            ArrayDiskPresentationPath cachedPath = removedPath.getWrappedObject();
            // go to the next path if the cache is gone.
            if (null == cachedPath) {
                return;
            }
            // In the fallback, attributes stay null; only ports, LUN, disk id and array identity
            // are filled in.
            arrayPort = cachedPath.getArrayPortWWN();
            hostPort = cachedPath.getHostPortWWN();
            lun = cachedPath.getLUN();
            Array array = cachedPath.getArray();
            try {
                diskId = cachedPath.getArrayDisk().getIdentifier();
            } catch (ArrayCommunicationException e) {
                // ignore path is being removed.
                // leave diskId == null
                // no need to log.
            }
            if (null != array) {
                arrayName = array.getName();
                arrayDisplayName = array.getDisplayName();
                arrayType = array.getType();
            }
        } else {
            // The cached branch takes attributes, ports and LUN from the cache. The array fields
            // stay null if the cache has no array.
            CachedArrayImpl array = cache.getArray();
            CachedArrayDiskImpl disk = cache.getDisk();
            if (null != array) {
                arrayName = array.getName();
                arrayDisplayName = array.getDisplayName();
                arrayType = array.getType();
            }
            attrs = cache.getCachedAttributes();
            // The disk id comes only from the disk's own cache, so a disk without a cache leaves
            // it null.
            if (null != disk && null != disk.getCache()) {
                diskId = disk.getCache().getIdentifier();
            }
            arrayPort = cache.getArrayPortWWN();
            hostPort = cache.getHostPortWWN();
            lun = cache.getLun();
        }
        
        // Notify event listeners
         ArrayPathChangeEvent event = new ArrayPathChangeEvent(
                 arrayName, arrayDisplayName, arrayType, 
                 objectType,
                 pathId, pathDispName, attrs,
                 diskId, arrayPort, hostPort, lun, ArrayEventType.REMOVE);
         // Removal events always use the remove channel, even when some fields are null.
         factory.fireRemoveEvent(event);
    }


    /**
     * Event notification methods for Array Disk Path MODIFIED events.
     */

    static Thread notifyPathModifiedEvent(CachedArrayFactoryImpl factory,
            CachedArrayDiskPresentationPathImpl oldPath, CachedArrayDiskPresentationPathImpl newPath) {

        // Null when there are no listeners; otherwise the thread that compares two path snapshots.
        Thread thread = null;

        if (hasActiveListeners(factory)) {
            // Notify event listeners
            thread = new PathModifiedByComparisonEventThread(factory, oldPath, newPath);
            thread.start();
        }
        
        return thread;
    }
        
    /**
     * Runs checkArrayPathForChanges on the two snapshots and fires MODIFY only on a non-empty
     * result, or an exception event when the new query fails.
     */
    private static class PathModifiedByComparisonEventThread extends Thread {
        private CachedArrayFactoryImpl factory;
        private CachedArrayDiskPresentationPathImpl oldPath;
        private CachedArrayDiskPresentationPathImpl newPath;
        private ObjectType objectType = ObjectType.ARRAY_DISK_PRESENTATION_PATH;

        public PathModifiedByComparisonEventThread(CachedArrayFactoryImpl factory, 
                CachedArrayDiskPresentationPathImpl oldPath,
                CachedArrayDiskPresentationPathImpl newPath) {
            super();
            setName("Path modified by comparison event thread");
            this.factory = factory;
            this.oldPath = oldPath;
            this.newPath = newPath;
        }

        @Override
        public void run() {
            // Array details come from the new path's owning array.
            CachedArrayImpl oldArray = this.newPath.getArray();
            String arrayName = oldArray.getName();
            String arrayDisplayName = oldArray.getDisplayName();
            ArrayType arrayType = oldArray.getType();
            String diskId = null;
            String pathId = null;
            String pathDispName = null;
            ArrayCommunicationException gatherException = null;

            ArrayDisk disk = null;

            try {
                // A disk lookup failure is logged and only leaves diskId null.
                disk = this.newPath.getArrayDisk();
            } catch (ArrayCommunicationException ex) {
                handle("Failed to get array disk belong to path " + pathId, ex);
            }
            
            if (null != disk) {
                diskId = disk.getIdentifier();
            }

            // Ports and LUN come from the new snapshot and are included in either event.
            WWN arrayPort = this.newPath.getArrayPortWWN();
            WWN hostPort = this.newPath.getHostPortWWN();
            Long lun = this.newPath.getLUN();

            Map<ArrayDiskPresentationPathAttribute, List<String>> attrs = null;

            try {
                // A cleared path yields every attribute mapped to an empty list, which counts as a
                // non-empty result and is reported.
                attrs = 
                  checkArrayPathForChanges(oldPath, newPath, factory.getAllInterestValues());
            } catch (ArrayCommunicationException ex) {
                handle("Failed to get path attributes for path " + pathId, ex);
                gatherException = ex;
            }
            
            // attrs is null here, because the comparison threw before assigning it.
            if (gatherException != null) {
                // Notify event listeners
                ArrayPathChangeEvent event = new ArrayPathChangeEvent(
                        arrayName, arrayDisplayName, arrayType, 
                        objectType,
                        pathId, pathDispName, attrs,
                        diskId, arrayPort, hostPort, lun, ArrayEventType.MODIFY);
                factory.fireExceptionEvent(event);

            } else {
                // No event is fired when the paths are equal.
                if ((attrs != null) && !attrs.isEmpty()) {
                    // Notify event listeners
                    ArrayPathChangeEvent event = new ArrayPathChangeEvent(
                            arrayName, arrayDisplayName, arrayType, 
                            objectType,
                            pathId, pathDispName, attrs,
                            diskId, arrayPort, hostPort, lun, ArrayEventType.MODIFY);
                    factory.fireModifyEvent(event);
                }
            }
        }
    }
    
    /**
     * diskToOldPathMap holds, for each disk, the path objects recorded earlier, and may also hold
     * a Throwable captured while they were collected. isPathsRemoved only chooses REMOVE or ADD as
     * the type of any exception event.
     */
    static void notifyDiskPathsModifiedEvent(CachedArrayFactoryImpl factory, 
            List<CachedArrayDiskImpl> disks, 
            Map<CachedArrayDiskImpl, List<Object>> diskToOldPathMap, 
            boolean isPathsRemoved) {

        // Without listeners, the stored old paths are ignored and nothing runs.
        if (hasActiveListeners(factory)) {

            // Notify event listeners
            PathModifiedByPresentationEventThread eventThread = 
                new PathModifiedByPresentationEventThread(factory, disks, diskToOldPathMap, isPathsRemoved);
            eventThread.start();
        }
    }

    /**
     * Compares each disk's recorded old paths with its current paths. It fires remove and add
     * events through the thread-starting notify methods, so each disk may start further threads.
     */
    private static class PathModifiedByPresentationEventThread extends Thread {
        private final CachedArrayFactoryImpl factory;
        private final List<CachedArrayDiskImpl> disks;
        private final Map<CachedArrayDiskImpl, List<Object>> oldPathsMap;
        private final boolean isPathsRemoved;

        public PathModifiedByPresentationEventThread(CachedArrayFactoryImpl factory,
                                                     List<CachedArrayDiskImpl> cachedDisks,
                                                     Map<CachedArrayDiskImpl, List<Object>> oldPathsMap,
                                                     boolean isPathsRemoved) {
            super();
            setName("Path modified by presentation event thread");
            this.factory = factory;
            this.disks = new ArrayList<CachedArrayDiskImpl>(cachedDisks);
            
            // A null map is treated as "no old paths for any disk"; the copy keeps the caller's
            // map separate.
            if (oldPathsMap != null) {
                this.oldPathsMap = new HashMap<CachedArrayDiskImpl, List<Object>>(oldPathsMap);
            } else {
                this.oldPathsMap = Collections.emptyMap();
            }
            this.isPathsRemoved = isPathsRemoved;
        }

        @Override
        public void run() {
            for (CachedArrayDiskImpl disk : disks) {

                List<Object> storedOldPaths = this.oldPathsMap.get(disk);
                // The copy protects the stored list, and a disk missing from the map gets an empty
                // list.
                List<Object> oldPaths = storedOldPaths != null
                        ? new ArrayList<Object>(storedOldPaths)
                        : new ArrayList<Object>();
                Throwable convertException = null;
                List<CachedArrayDiskPresentationPathImpl> convertedOldPaths = Collections.emptyList();
                try {
                    // Throws when the recorded list contains a Throwable, which marks the old
                    // paths as unknown.
                    convertedOldPaths = convertOldPaths(oldPaths);
                } catch (Throwable ex) {
                    convertException = ex;
                }

                List<CachedArrayDiskPresentationPathImpl> pathsToBeNotified =
                        new ArrayList<CachedArrayDiskPresentationPathImpl>(convertedOldPaths);

                List<CachedArrayDiskPresentationPathImpl> currentPaths = Collections.emptyList();
                ArrayCommunicationException gatherException = null;

                try {
                    // A live query; on failure currentPaths stays empty.
                    currentPaths = new ArrayList<CachedArrayDiskPresentationPathImpl>(disk.getPresentationPaths());
                } catch (ArrayCommunicationException ex) {
                    gatherException = ex;
                }

                // Old paths that are no longer current have been removed.
                pathsToBeNotified.removeAll(currentPaths);

                // Both sides succeeded, so real differences can be reported. When both failed,
                // none of the branches match and no event is sent for that disk.
                if ((convertException == null) && (gatherException == null)) {

                    // For example, old [p1,p2] and current [p2,p3] leave [p1] here, which is
                    // announced as removed.
                    if (!pathsToBeNotified.isEmpty()) {
                        notifyPathsRemovedEvent(factory, pathsToBeNotified);
                    }
                    // The ADD call receives the whole current list, so with old [p1] and current
                    // [p1,p2] it is given both p1 and p2.
                    if (!convertedOldPaths.containsAll(currentPaths)) {
                        notifyNewPathsEvent(factory, currentPaths);
                    }

                } else if ((convertException == null) && (gatherException != null)) {

                    // Current paths could not be read, so a single exception event for the disk
                    // stands in for the path details.
                    if (this.isPathsRemoved) {
                        notifyPathsExceptionEvent(factory, disk, ArrayEventType.REMOVE);
                    } else {
                        notifyPathsExceptionEvent(factory, disk, ArrayEventType.ADD);
                    }

                } else if ((convertException != null) && (gatherException == null)) {

                    // The old paths were unreadable while current paths were read; as before, only
                    // an exception event for the disk is fired.
                    if (this.isPathsRemoved) {
                        notifyPathsExceptionEvent(factory, disk, ArrayEventType.REMOVE);
                    } else {
                        notifyPathsExceptionEvent(factory, disk, ArrayEventType.ADD);
                    }
                }
            }
        }
    }

    /**
     * Fires an exception event that names only the array and the disk; all path fields, and the
     * attributes, are null.
     */
    private static void notifyPathsExceptionEvent(CachedArrayFactoryImpl factory, CachedArrayDiskImpl disk, ArrayEventType eventType) {

        CachedArrayImpl oldArray = disk.getArray();
        String arrayName = null;
        String arrayDisplayName = null;
        ArrayType arrayType = null;
        String diskId = disk.getIdentifier();

        // The array fields stay null when the disk no longer knows its array.
        if (oldArray != null) {
            arrayName = oldArray.getName();
            arrayDisplayName = oldArray.getDisplayName();
            arrayType = oldArray.getType();
        }
        
        // Notify event listeners
        ArrayPathChangeEvent event = new ArrayPathChangeEvent(
                arrayName, arrayDisplayName, arrayType, 
                ObjectType.ARRAY_DISK_PRESENTATION_PATH, null, null, null,
                diskId, null, null, null, eventType);
        // Runs on the calling thread, which here is the presentation event thread.
        factory.fireExceptionEvent(event);
    }

    /**
     * Keeps path objects and ignores any other kind of entry. The first Throwable found is thrown
     * as is, so paths gathered before it are discarded.
     */
    private static List<CachedArrayDiskPresentationPathImpl> convertOldPaths(List<Object> oldPaths) throws Throwable {
        
        List<CachedArrayDiskPresentationPathImpl> paths = new ArrayList<CachedArrayDiskPresentationPathImpl>();
        
        for (Object oldPath : oldPaths) {
            if (oldPath instanceof CachedArrayDiskPresentationPathImpl) {
                paths.add((CachedArrayDiskPresentationPathImpl) oldPath);
            } else if (oldPath instanceof Throwable) {
                throw (Throwable) oldPath;
            }
        }

        return paths;
    }

    /**
     * A null factory, a null listener list or an empty one all count as no listeners, so the
     * notify methods start nothing.
     */
    private static boolean hasActiveListeners(CachedArrayFactoryImpl factory) {

        if (factory != null) {
            EventListenerList localListeners = factory.getListeners();
            // EventListenerList.getListenerList returns class and listener pairs, so a length of
            // zero means no listener is registered.
            return !(localListeners == null 
                     || (localListeners.getListenerList().length == 0));
        }
        
        return false;
    }

    /**
     * Logs at ERROR severity with the throwable attached; it never rethrows, so callers decide the
     * outcome themselves.
     */
    private static void handle(String logMsg, Throwable ex) {

        LoggingHelper.logThrowable(Severity.ERROR,
                                   logMsg,
                                   null,
                                   ex);
    }

    /**
     * Returns the current value and then advances it. For example, 5 returns 5 and leaves 6. At
     * Long.MAX_VALUE it returns that value and resets to 0 instead of overflowing to a negative
     * number.
     */
    public synchronized static long getNextSequenceNumber() {

        // Captured before the increment, so the caller gets the pre-advance number.
        long s = eventSequenceNumber;

        if (eventSequenceNumber == Long.MAX_VALUE) {
            eventSequenceNumber =  0;
        } else {
            eventSequenceNumber++;
        }

        return s;
    }

    /**
     * After this call, the next getNextSequenceNumber call returns newSeqNum.
     */
    synchronized static void setSequenceNumber(long newSeqNum) {
        eventSequenceNumber = newSeqNum;
    }

    /**
     * Reads without advancing. It equals what the next getNextSequenceNumber call returns, unless
     * another thread takes a number in between.
     */
    public synchronized static long getCurrentSequenceNumber() {
        return eventSequenceNumber;
    }

}
