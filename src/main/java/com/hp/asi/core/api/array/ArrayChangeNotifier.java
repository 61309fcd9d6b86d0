package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.enums.ObjectType;

import java.util.List;
import java.util.Map;

/**
 * Source of array change events for registered ArrayChangeListeners.
 */
public interface ArrayChangeNotifier {

    /**
     * @param interestedObjects the objects, by type, the listener is interested in
     */
    void addArrayChangeListener(ArrayChangeListener arrayChangeListener,
        Map<ObjectType, List<Object>> interestedObjects);

    void removeArrayChangeListener(ArrayChangeListener arrayChangeListener);
}
