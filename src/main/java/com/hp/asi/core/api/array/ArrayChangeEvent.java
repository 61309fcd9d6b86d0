package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.enums.ArrayEventType;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.array.enums.ObjectType;
import com.hp.asi.core.impl.array.cache.CacheChangeHelper;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes an event representing a change to an object in an array
 * <p>This class captures the object and array information as well as the modified 
 * and added array attributes for any change or addition</p>
 */
public class ArrayChangeEvent<A> extends EventObject {
    
    private static final long serialVersionUID = 1L;

    private final ObjectType objectType;
    private final String objectIdentifier;
    private final String objectDisplayName;
    private final String arrayIdentifier;
    private final String arrayDisplayName;
    private final ArrayType arrayType;
    private final Map<A, List<String>> modifiedAttributes;
    private final Date eventTimeStamp = new Date();
    /**
     * Fixed when the event is built. equals and hashCode rely on this value alone.
     */
    private final long eventSequenceNumber = CacheChangeHelper.getNextSequenceNumber();
    private final ArrayEventType eventType;
    /**
     * Create an ArrayChangeEvent
     * @param arrayIdentifier Identifier of the array on which the change took place
     * @param arrayDisplayName Displayable name of the array on which the change took place
     * @param arrayType Type of the array on which the change took place
     * @param objectType Type of object that was changed
     * @param objectIdentifier Identifier of the array object that was changed
     * @param objectDisplayName Displayable name of the array object that was changed
     * @param modifiedAttributes Map of modified attributes that changed, if any
     * @param eventType ArrayEvent type 
     */
    public ArrayChangeEvent(String arrayIdentifier, String arrayDisplayName, ArrayType arrayType, ObjectType objectType, 
        String objectIdentifier, String objectDisplayName, Map<A, List<String>> modifiedAttributes, ArrayEventType eventType) {
        // EventObject rejects a null source, so a placeholder is passed. getSource carries no
        // array or object details; use the getters instead.
        super("");
        this.arrayIdentifier = arrayIdentifier;
        this.arrayDisplayName = arrayDisplayName;
        this.arrayType = arrayType;
        this.objectType = objectType;
        this.objectIdentifier = objectIdentifier;
        this.objectDisplayName = objectDisplayName;
        // Copies the map so later puts on the caller's map do not reach the event, though the List
        // values inside are still shared. A null map stays null rather than becoming empty.
        if (modifiedAttributes != null) {
            this.modifiedAttributes = new HashMap<A, List<String>>(modifiedAttributes);
        } else {
            this.modifiedAttributes = null;
        }

        this.eventType = eventType;
    }
    
    public long getEventSequenceNumber() {
        return this.eventSequenceNumber;
    }

    /**
     * Get the identifier of the array on which this event took place
     * @return arrayIdentifier
     */
    public String getArrayIdentifier() {
        return arrayIdentifier;
    }

    public String getArrayDisplayName() {
        return arrayDisplayName;
    }

    /**
     * Get the ArrayType value of the array on which this event took place
     * @return ArrayType
     */
    public ArrayType getArrayType() {
        return arrayType;
    }

    /**
     * Get a Map of the modified attributes if any that are the source of this event
     * The Map will be null if no modified attributes were given
     * @return Map of modified attributes
     */
    public Map<A, List<String>> getModifiedAttributes() {
        // Returns the internal map itself, so changes made through it alter this event.
        return this.modifiedAttributes;
    }

    /**
     * Get the Date representing when this event occured
     * @return Date timeStamp
     */
    public Date getTimeStamp() {
        return eventTimeStamp;
    }

    /**
     * Get the objectType of the changed object
     * @return objectType ArrayObjectType
     */
    public ObjectType getObjectType() {
        return objectType;
    }

    /**
     * Get the objectIdentifier of the changed object
     * @return objectIdentifier
     */
    public String getObjectIdentifier() {
        return objectIdentifier;
    }

    public String getObjectDisplayName() {
        return objectDisplayName;
    }

    public ArrayEventType getEventType() {
        return eventType;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the sequence number only, so two events with identical content but different
        // numbers are unequal.
        if (obj instanceof ArrayChangeEvent
            && ((ArrayChangeEvent) obj).eventSequenceNumber == this.eventSequenceNumber) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public int hashCode() {
        // Truncates to the low 32 bits, so 1 and 4294967297 hash alike. Equal events still always
        // hash equally.
        return (int)eventSequenceNumber;
    }
}
