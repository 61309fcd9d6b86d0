package com.hp.asi.core.api.config;

import com.hp.asi.core.api.common.DataType;

import java.io.Serializable;

/**
 * CfgQueryParameter represents a parameter defined in the CfgQuery
 */
public class CfgQueryParameter implements Serializable {

    /**
     * Serialization uid.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Id.
     */
    private String id;

    /**
     * Name
     */
    private String name;

    /**
     * Description
     */
    private String description;

    /**
     * isOptional
     */
    private boolean isOptional;

    /**
     * isValue
     */
    private boolean isValue;

    /**
     * isEncrypted
     */
    private boolean isEncrypted;

    /**
     * isUserInput
     */
    private boolean isUserInput;

    /**
     * Entity Type Id
     */
    private String entityTypeId;

    /**
     * Owner Id
     */
    private String ownerId;

    /**
     * DataType
     */
    private DataType dataType;

    /**
     * Max Quantity
     */
    private Integer maxQuantity;

    /**
     * Min Quantity
     */
    private Integer minQuantity;

    /**
     * All values are stored as given. maxQuantity and minQuantity may be null, and their order is
     * not checked.
     */
    public CfgQueryParameter(String id, String name, String description, boolean isOptional,
            boolean isValue, boolean isEncrypted, boolean isUserInput, String entityTypeId,
            String ownerId, DataType dataType, Integer maxQuantity, Integer minQuantity) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isOptional = isOptional;
        this.isValue = isValue;
        this.isEncrypted = isEncrypted;
        this.isUserInput = isUserInput;
        this.entityTypeId = entityTypeId;
        this.ownerId = ownerId;
        this.dataType = dataType;
        this.maxQuantity = maxQuantity;
        this.minQuantity = minQuantity;
    }

    /**
     * Get the id.
     */
    public String getId() {
        return id;
    }

    /**
     * get the name
     * 
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * get the description
     * 
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * is this parameter optional
     * 
     * @return the isOptional
     */
    public boolean isOptional() {
        return isOptional;
    }

    /**
     * is this parameter a value
     * 
     * @return the isValue
     */
    public boolean isValue() {
        return isValue;
    }

    /**
     * is this parameter encrypted
     * 
     * @return the isEncrypted
     */
    public boolean isEncrypted() {
        return isEncrypted;
    }

    /**
     * does this parameter define that a user will input the parameter value
     * 
     * @return the isUserInput
     */
    public boolean isUserInput() {
        return isUserInput;
    }

    /**
     * the entity type id
     * 
     * @return the entityTypeId
     */
    public String getEntityTypeId() {
        return entityTypeId;
    }

    /**
     * get owner id
     * 
     * @return the ownerId
     */
    public String getOwnerId() {
        return ownerId;
    }

    /**
     * get data type
     * 
     * @return DataType
     */
    public DataType getDataType() {
        return dataType;
    }

    /**
     * get max quantity
     * 
     * @return maxQuantity
     */
    public Integer getMaxQuantity() {
        return maxQuantity;
    }

    /**
     * get min quantity
     * 
     * @return minQuantity
     */
    public Integer getMinQuantity() {
        return minQuantity;
    }

    /**
     * Equality is by id alone, so two parameters with the same id but different names or types are
     * equal. The other object's id must be non-null or this throws NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CfgQueryParameter) {
            return ((CfgQueryParameter) obj).id.equals(id);
        } else
            return false;
    }

    /**
     * Hashes only the id, matching equals. A null id throws NullPointerException, so these cannot
     * go into hash sets or maps without an id.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

}
