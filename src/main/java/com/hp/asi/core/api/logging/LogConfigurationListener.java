/*
 * Listener contract with a single callback that receives an EventObject on configuration change.
 */
package com.hp.asi.core.api.logging;

import java.util.EventListener;
import java.util.EventObject;

public interface LogConfigurationListener extends EventListener
{
    public void configurationChanged( EventObject event );
}
