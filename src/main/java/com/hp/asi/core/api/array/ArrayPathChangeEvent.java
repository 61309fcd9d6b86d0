/*
 * Carries a change to one disk presentation path as an ArrayChangeEvent keyed by
 * ArrayDiskPresentationPathAttribute. It adds the disk identifier, the array and host port WWNs
 * and the LUN number that name the path. All four are set once in the constructor and only read
 * afterwards.
 */
package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.attributes.ArrayDiskPresentationPathAttribute;
import com.hp.asi.core.api.array.enums.ArrayEventType;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.array.enums.ObjectType;
import com.hp.asi.core.api.common.WWN;

import java.util.List;
import java.util.Map;

public class ArrayPathChangeEvent extends ArrayChangeEvent<ArrayDiskPresentationPathAttribute> {

	private static final long serialVersionUID = 1L;

	private final String diskIdentifier;
    private final WWN arrayPortWWN;
    private final WWN hostPortWWN;
    /**
     * Boxed Long, so it holds null whenever the constructor is given null.
     */
    private final Long lunNumber;

    public ArrayPathChangeEvent(String mgmtServerName, String arrayIdentifier, ArrayType arrayType, ObjectType objectType,
        String uuid, String displayName,
        Map<ArrayDiskPresentationPathAttribute, List<String>> modifiedAttributes, String diskIdentifier,
        WWN arrayPortWWN, WWN hostPortWWN, Long lunNumber, ArrayEventType arrayEventType) {
        // The shared event data and the changed-attribute map go to the superclass; only the four
        // path fields are stored here.
        super(mgmtServerName, arrayIdentifier, arrayType, objectType, uuid, displayName, modifiedAttributes, arrayEventType);
        this.diskIdentifier = diskIdentifier;
        this.arrayPortWWN = arrayPortWWN;
        this.hostPortWWN = hostPortWWN;
        this.lunNumber = lunNumber;
    }

    public WWN getArrayPortWWN() {
        return arrayPortWWN;
    }

    public WWN getHostPortWWN() {
        return hostPortWWN;
    }

    public Long getLunNumber() {
        return lunNumber;
    }

    public String getDiskIdentifier() {
        return diskIdentifier;
    }
}
