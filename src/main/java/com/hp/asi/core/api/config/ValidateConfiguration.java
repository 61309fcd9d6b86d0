package com.hp.asi.core.api.config;

import java.util.List;
import java.util.Map;

/**
 * <tt>ValidateConfiguration</tt> checks a configuration's name, description and parameter values
 * against its configuration type
 */
public interface ValidateConfiguration
{
    /**
     * Validate a configuration.
     * 
     * @param entityName the configuration name
     * @param entityDescription the configuration description
     * @param type the configuration type
     * @param values the parameter values
     * @param partialFlag true when only part of the configuration is given
     * @throws CfgInvalidParametersException when values are invalid
     * @throws ElementNotFoundException when the configuration type is unknown
     */
    public void validate(
        String entityName,
        String entityDescription,
        CfgConfigurationType type,
        Map<CfgConfigurationTypeParameter, List<Object>> values,
        boolean partialFlag) throws CfgInvalidParametersException, ElementNotFoundException;
}
