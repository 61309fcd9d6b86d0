/*
 * Describes an entity parameter type: id, name, description, three boolean flags, owner id,
 * DataType, entity type id, and optional maximum and minimum quantities. The constructor sets them
 * all, and only getters expose them. Equality and hashing depend on the id alone, so two types
 * with equal ids and different quantity bounds count as equal.
 */
package com.hp.asi.core.api.config;

import com.hp.asi.core.api.common.DataType;

import java.io.Serializable;

public class CfgEntityTypeParameter implements Serializable {

	private String id;
	private String name;
	private String description;

	private boolean isValue;
	private boolean isEncrypted;
	private boolean isUserInput;
	private String ownerId;
	private DataType dataType;
	private String entityTypeId;
	/**
	 * Boxed Integer bounds, so either may be null; unboxing a null one into an int throws
	 * NullPointerException, so callers should check before comparing counts.
	 */
	private Integer maxQuantity;
	private Integer minQuantity;

	private static final long serialVersionUID = 1L;

	/**
	 * Booleans come in the order isValue, isEncrypted, isUserInput, and maxQuantity precedes
	 * minQuantity. Both pairs share a type, so swapped arguments compile without error.
	 */
	public CfgEntityTypeParameter( String id, String name, String description, boolean isValue, boolean isEncrypted, 
						boolean isUserInput, String ownerId, DataType dataType, String entityTypeId, Integer maxQuantity, 
						Integer minQuantity ) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.isValue = isValue;
		this.isEncrypted = isEncrypted;
		this.isUserInput = isUserInput;
		this.ownerId = ownerId;
		this.dataType = dataType;
		this.entityTypeId = entityTypeId;
		this.maxQuantity = maxQuantity;
		this.minQuantity = minQuantity;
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
	
	public String getEntityTypeId() {
		return this.entityTypeId;
	}

	public String getOwnerId() {
		return this.ownerId;
	}

	public Integer getMaxQuantity() {
		return this.maxQuantity;
	}

	public Integer getMinQuantity() {
		return this.minQuantity;
	}
	
	/**
	 * Compares ids only, calling equals on the argument's id, so that id must be non-null.
	 */
	public boolean equals( Object obj ) {
		if( obj instanceof CfgEntityTypeParameter ) {
			return ( (CfgEntityTypeParameter) obj).id.equals(this.id);
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		return this.id.hashCode();
	}
	
}
