package com.hp.asi.core.api.array;

import java.util.EventListener;

/**
 * Receives the changes an ArrayChangeNotifier sees on array objects.
 */
public interface ArrayChangeListener extends EventListener {

    void objectAdded(ArrayChangeEvent<?> arrayChangeEvent);

    void objectModified(ArrayChangeEvent<?> arrayChangeEvent);

    void objectRemoved(ArrayChangeEvent<?> arrayChangeEvent);

    void objectException(ArrayChangeEvent<?> arrayChangeEvent);
}
