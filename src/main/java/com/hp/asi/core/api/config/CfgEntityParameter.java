/*
 * Holds one entity parameter: id, name, three flags, string values, type id, CfgEntity list, owner
 * id and DataType. The constructor sets all of them, and only getters expose them. Equality and
 * hashing use the id alone.
 */
package com.hp.asi.core.api.config;

import com.hp.asi.core.api.common.DataType;

import java.io.Serializable;
import java.util.List;

public class CfgEntityParameter implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String id;
	private String name;
	private boolean isValue;
	private boolean isEncrypted;
	private boolean isUserInput;
	private List<String> values;
	private String typeId;
	private List<CfgEntity> entities;
	private String ownerId;
	private DataType dataType;

	
	/**
	 * The booleans come in the order isValue, isEncrypted, isUserInput, unlike
	 * CfgConfigurationParameter, which takes isUserInput before isEncrypted. A swapped argument
	 * compiles silently. The list references are kept as passed, so the caller's later changes
	 * show through the getters.
	 */
	public CfgEntityParameter( String id, String name, boolean isValue, boolean isEncrypted, boolean isUserInput,  
			List<String> values, String typeId, List<CfgEntity> entities, String ownerId, DataType dataType ) {
		this.id = id;
		this.name = name;
		this.isValue = isValue;
		this.isEncrypted = isEncrypted;
		this.isUserInput = isUserInput;
		this.values = values;
		this.typeId = typeId;
		this.entities = entities;
		this.ownerId = ownerId;
		this.dataType = dataType;
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * Reads the isValue field under the same getter name the other parameter classes use.
	 */
	public boolean isValueType() {
		return this.isValue;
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
	
	public List<CfgEntity> getEntities() {
		return this.entities;
	}
	
	public String getTypeId() {
		return this.typeId;
	}
	
	public String getOwnerId() {
		return this.ownerId;
	}
	
	/**
	 * Compares ids only, calling equals on the argument's id, so that id must be non-null;
	 * hashCode needs this id non-null too.
	 */
	public boolean equals( Object obj ) {
        if (obj instanceof CfgEntityParameter) {
            return ((CfgEntityParameter) obj).id.equals(this.id);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return this.id.hashCode();
    }
}
