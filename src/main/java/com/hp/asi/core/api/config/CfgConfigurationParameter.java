/*
 * Holds one configuration parameter: its id, name, three flags, data type, string values,
 * CfgEntity list, type id and owner id. The constructor sets all of them, and only getters expose
 * them. Equality and hashing use the id alone, so two instances with the same id but different
 * contents count as one key in sets and maps.
 */
package com.hp.asi.core.api.config;

import com.hp.asi.core.api.common.DataType;

import java.io.Serializable;
import java.util.List;

public class CfgConfigurationParameter implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String id;
	private String name;
	private boolean isValueType;
	private boolean isUserInput;
	private boolean isEncrypted;
	private DataType dataType;
	private List<String> values;
	private List<CfgEntity> entityIds;
	private String typeId;
	private String ownerId;
	
	
	/**
	 * Keeps the given list references as passed, so later changes the caller makes to values or
	 * entityIds show through getValues and getEntities.
	 */
	public CfgConfigurationParameter( String id, String name, boolean isValueType, boolean isUserInput, boolean isEncrypted, 
			DataType dataType, List<String> values, List<CfgEntity> entityIds, String typeId, String ownerId ) {
		this.id = id;
		this.name = name;
		this.isValueType=isValueType;
		this.isUserInput=isUserInput;
		this.isEncrypted=isEncrypted;
		this.dataType=dataType;
		this.values=values;
		this.entityIds=entityIds;
		this.typeId=typeId;
		this.ownerId=ownerId;
	}

	public String getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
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
	
	public List<String> getValues() {
		return this.values;
	}
	
	/**
	 * Returns the list stored from the constructor's entityIds argument.
	 */
	public List<CfgEntity> getEntities() {
		return this.entityIds;
	}
	public String getTypeId() {
		return this.typeId;
	}
	
	public String getOwnerId() {
		return this.ownerId;
	}
	
	/**
	 * Compares ids only, calling equals on the argument's id, so the argument must have a non-null
	 * id; hashCode likewise needs this instance's id to be non-null.
	 */
	public boolean equals( Object obj ) {
        if (obj instanceof CfgConfigurationParameter) {
            return ((CfgConfigurationParameter) obj).id.equals(this.id);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return this.id.hashCode();
    }
}
