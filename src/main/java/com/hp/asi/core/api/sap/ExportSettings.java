package com.hp.asi.core.api.sap;

/**
 * Defines an interface for the settings that will be exported by an instance and
 * later will be imported.
 */
public interface ExportSettings {

}
