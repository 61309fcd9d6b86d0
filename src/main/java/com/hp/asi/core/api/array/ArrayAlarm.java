/*
 * Holds one alarm raised on an array: the alarm type and time, the array it came from, and the
 * object on that array it concerns. Instances are built once through the constructor and only read
 * afterwards. Equality depends only on the object id, array type and alarm type, so alarms that
 * differ only in time, array identifier or object name count as duplicates in hash-based
 * collections.
 */
package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.enums.ArrayAlarmType;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.array.enums.ObjectType;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * Represents an alarm in an array
 */
public class ArrayAlarm implements Serializable {

    private static final long serialVersionUID = 1L;
    private ArrayAlarmType alarmType;
    private Date alarmTimeStamp;
    private ArrayType arrayType;
    private String arrayIdentifier;
    private String objectId;
    private ObjectType objectType;
    private String objectName;

    /**
     * The parameter order differs from the field order: arrayIdentifier comes before arrayType,
     * and objectName before objectType, so check positional call sites.
     */
    public ArrayAlarm(ArrayAlarmType alarmType, Date alarmTimeStamp,
        String arrayIdentifier, ArrayType arrayType,
        String objectId, String objectName, ObjectType objectType){
        this.alarmType = alarmType;
        this.alarmTimeStamp = alarmTimeStamp;
        this.arrayIdentifier = arrayIdentifier;
        this.arrayType = arrayType;
        this.objectId = objectId;
        this.objectName = objectName;
        this.objectType = objectType;
    }

    public ArrayAlarmType getAlarmType() {
        return alarmType;
    }

    public Date getAlarmTimeStamp() {
        return alarmTimeStamp;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public String getArrayIdentifier() {
        return arrayIdentifier;
    }

    public ArrayType getArrayType() {
        return arrayType;
    }

    /**
     * The hash uses alarmType and objectId, which is a subset of the fields compared in equals, so
     * equal alarms always get equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((alarmType == null) ? 0 : alarmType.hashCode());
        result = prime * result + ((objectId == null) ? 0 : objectId.hashCode());
        return result;
    }

    /**
     * For example, two alarms of the same type on object "d1" of the same array type are equal
     * even when their timestamps differ.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ArrayAlarm) {
            ArrayAlarm alarm = (ArrayAlarm) obj;
            result =
                Objects.equals(this.objectId, alarm.objectId) &&
                this.arrayType.equals(alarm.arrayType) &&
                this.alarmType.equals(alarm.alarmType);
        }
        return result;
    }
}
