/*
 * Describes a configuration parameter type: id, name, description, three boolean flags, entity
 * type id, owner id and DataType. The constructor sets them all, and there are only getters, no
 * setters. Unlike CfgConfigurationParameter, it carries no value or entity lists. Equality and
 * hashing depend on the id alone.
 */
package com.hp.asi.core.api.config;

import com.hp.asi.core.api.common.DataType;

import java.io.Serializable;

public class CfgConfigurationTypeParameter implements Serializable {
	private String id;
	private String name;
	private String description;
	private boolean isValueType;
	private boolean isUserInput;
	private boolean isEncrypted;
	private String entityTypeId;
	private String ownerId;
	private DataType dataType;

	private static final long serialVersionUID=1L;

	public CfgConfigurationTypeParameter( String id, String name, String description, boolean isValueType, boolean isUserInput, boolean isEncrypted, 
			String entityTypeId, String ownerId, DataType dataType ) {
		this.id=id;
		this.name = name;
		this.description = description;
		this.isValueType=isValueType;
		this.isUserInput=isUserInput;
		this.isEncrypted=isEncrypted;
		this.entityTypeId=entityTypeId;
		this.ownerId=ownerId;;
		this.dataType=dataType;
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public boolean isValueType() {
		return this.isValueType;
	}
	
	public boolean isUserInput() {
		return this.isUserInput;
	}
	
	public boolean isEncrypted() {
		return this.isEncrypted;
	}
	
	public DataType getDataType() {
		return this.dataType;
	}
	
	public String getEntityTypeId() {
		return this.entityTypeId;
	}
	
	public String getOwnerId() {
		return this.ownerId;
	}
	
	/**
	 * Compares ids only, calling equals on the argument's id, so that id must be non-null; other
	 * fields such as name or description are ignored.
	 */
	public boolean equals( Object obj ) {
        if (obj instanceof CfgConfigurationTypeParameter) {
            return ((CfgConfigurationTypeParameter) obj).id.equals(this.id);
        } else {
            return false;
        }
    }

    /**
     * Agrees with equals because both use only id; a null id makes this throw
     * NullPointerException.
     */
    public int hashCode() {
        return this.id.hashCode();
    }
}
