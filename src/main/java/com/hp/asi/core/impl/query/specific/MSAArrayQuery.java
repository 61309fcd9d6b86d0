/*
 * Validates the input for an MSA storage array entity and decides whether to create it, update its
 * name and description, or return the stored entity. executeQuery checks lengths and that an MSA
 * with the given identifier can be found, collecting problems in four parallel instance lists that
 * are thrown together. Only then does it look the array up in the repository: a new array yields a
 * FakeEntity built from the supplied values, while an existing one whose name or description
 * differs yields an UpdateEntity that keeps the stored display name and identifier.
 */
package com.hp.asi.core.impl.query.specific;

import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgInvalidEntityParametersException;
import com.hp.asi.core.api.config.CfgInvalidParametersException;
import com.hp.asi.core.api.query.QueryResult;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.query.common.BaseQuery;
import com.hp.asi.core.impl.query.common.FakeEntity;
import com.hp.asi.core.impl.query.common.QueryResultImpl;
import com.hp.asi.core.impl.query.common.UpdateEntity;
import com.hp.asi.core.util.RepositoryHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSAArrayQuery extends BaseQuery
{
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static MSAArrayQuery singleton = null;
   
    private static final String DISPLAY_NAME = "Display Name";
    private static final String UNIQUE_IDENTIFER = "Unique Identifier";
    
    private static final String MSA_ENTITY_TYPE_NAME = "Storage Array";
    private static final String ARRAY_TYPE = "Array Type";
    
    /**
     * Parallel problem lists, one entry per problem at the same index, filled by checkLength and
     * validateMSAArray; they live on the singleton, which is why executeQuery is synchronized.
     */
    private List<String> invalidParameters;
    private List<Object> invalidParamValues;
    private List<CfgInvalidParametersException.Problem> parameterProblems;
    private List<Object> parameterProblemsContent;
    
    public static synchronized MSAArrayQuery getInstance()
    {
        if (singleton == null)
        {
            singleton = new MSAArrayQuery();
        }
        return singleton;
    }
    
    @Override
    public synchronized List<QueryResult> executeQuery(String entityName, String entityDescription, Map<String,List<Object>>parameters)
        throws CfgException
    {
        // Reset on each call so earlier problems are not reported again.
        invalidParameters = new ArrayList<String>();
        invalidParamValues = new ArrayList<Object>();
        parameterProblems = new ArrayList<CfgInvalidParametersException.Problem>();
        parameterProblemsContent = new ArrayList<Object>();
       
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        int maxEntityNameLength = repositoryFactory.getMaxNameLength();
        int maxEntityDescriptionLength = repositoryFactory.getMaxDescriptionLength();
        int maxParameterLength = repositoryFactory.getMaxParameterValueLength();
        
        // Display Name and Unique Identifier must be present with at least one value each; a
        // missing key fails with a NullPointerException.
        String displayName = (String) parameters.get(DISPLAY_NAME).get(0);
        String uniqueIdentifier = (String) parameters.get(UNIQUE_IDENTIFER).get(0);
        
        checkLength("Entity Name", entityName, maxEntityNameLength);
        
        if(entityDescription != null && entityDescription.length()>0)
        {
            checkLength("Entity Description", entityDescription, maxEntityDescriptionLength);
        }
        
        checkLength(DISPLAY_NAME, displayName, maxParameterLength);
        checkLength(UNIQUE_IDENTIFER, uniqueIdentifier, maxParameterLength);
        
            // The existence check runs whatever the length checks found, and all recorded problems
            // are thrown in one exception.
            validateMSAArray(uniqueIdentifier);
            if (!invalidParameters.isEmpty())
            {
                throw new CfgInvalidEntityParametersException(invalidParameters, invalidParamValues, parameterProblems, parameterProblemsContent);
        }
               
        RepositoryEntityType msaEntityType = repositoryFactory.getEntityTypeByName(MSA_ENTITY_TYPE_NAME);
        // Looks up a stored array by identifier and MSA type; null selects the create branch.
        RepositoryEntity existingMSAArray = RepositoryHelper.getArrayEntity(uniqueIdentifier, ArrayType.HP_MSA);
        
        if(existingMSAArray == null)
        {
            Map<RepositoryEntityTypeParameter,List<Object>> valuesMap = new HashMap<RepositoryEntityTypeParameter,List<Object>>();
            List<Object> paramValue = new ArrayList<Object>();
            paramValue.add(displayName);
            List<Object> paramValue1 = new ArrayList<Object>();
            paramValue1.add(uniqueIdentifier);
            List<Object> paramValue2 = new ArrayList<Object>();
            paramValue2.add(ArrayType.HP_MSA.toString());
            
            valuesMap.put(msaEntityType.getParameter(DISPLAY_NAME), paramValue);
            valuesMap.put(msaEntityType.getParameter(UNIQUE_IDENTIFER), paramValue1);
            valuesMap.put(msaEntityType.getParameter(ARRAY_TYPE), paramValue2);
           
            FakeEntity fakeEntity = new FakeEntity(entityName, entityDescription, valuesMap, msaEntityType, null);
            return Collections.singletonList(new QueryResultImpl("Fake Entity", fakeEntity));
        }
        
        String existingUniqueIdentifier = (String) existingMSAArray.getParameter(UNIQUE_IDENTIFER).getValues().get(0);
        String existingDisplayName = (String) existingMSAArray.getParameter(DISPLAY_NAME).getValues().get(0);
        
        // Only name and description are compared. When the array exists, the supplied display name
        // is ignored: the update reuses the stored display name and identifier.
        if(!(existingMSAArray.getName().equals(entityName) && existingMSAArray.getDescription().equals(entityDescription)))
        {
            Map<RepositoryEntityTypeParameter,List<Object>> valueMap = new HashMap<RepositoryEntityTypeParameter,List<Object>>();
            List<Object> paramValue = new ArrayList<Object>();
            paramValue.add(existingDisplayName);
            List<Object> paramValue1 = new ArrayList<Object>();
            paramValue1.add(existingUniqueIdentifier);
            List<Object> paramValue2 = new ArrayList<Object>();
            paramValue2.add(ArrayType.HP_MSA.toString());
            valueMap.put(msaEntityType.getParameter(DISPLAY_NAME), paramValue);
            valueMap.put(msaEntityType.getParameter(UNIQUE_IDENTIFER), paramValue1);
            valueMap.put(msaEntityType.getParameter(ARRAY_TYPE), paramValue2);
            UpdateEntity updateEntity = new UpdateEntity(existingMSAArray,entityName, entityDescription, valueMap, existingMSAArray.getTimestamp());
            return Collections.singletonList(new QueryResultImpl("Update Entity", updateEntity));
        }
        return Collections.singletonList(new QueryResultImpl("Original Entity", existingMSAArray));
    }
    
    /**
     * Calls checkArrayExists with null host and credentials and the identifier passed twice; a
     * CfgException counts as not found, and either way a missing array records INCORRECT against
     * Unique Identifier.
     */
    private void validateMSAArray(String uniqueIdentifier)
    {
        boolean matchingMSAArrayExists = false;
        try
        {
            matchingMSAArrayExists = QueryHelper.checkArrayExists(ArrayType.HP_MSA, null, null, null, uniqueIdentifier, uniqueIdentifier);
        }
        catch (CfgException e)
        {
            matchingMSAArrayExists = false;
            
        }
        if(!matchingMSAArrayExists)
        {
            invalidParameters.add(UNIQUE_IDENTIFER);
            invalidParamValues.add(Collections.singletonList(uniqueIdentifier));
            parameterProblems.add(CfgInvalidParametersException.Problem.INCORRECT);
            parameterProblemsContent.add("Provide Valids Serial Number. Could not find an Array with the specified identifier.");
        }
    }
    
    /**
     * Records UNEXPECTED_NULL for a null or empty value and OVERSIZED_FIELD for one over the
     * limit, with the allowed range as the problem text; for example a limit of 32 and a
     * 40-character identifier give OVERSIZED_FIELD.
     */
    private void checkLength(String field, String value, int length)
    {
        if (value == null || value.length()<1 || value.length() > length)
        {
           
            CfgInvalidParametersException.Problem problem;

            if (value == null || value.length()<1)
            {
                problem = CfgInvalidParametersException.Problem.UNEXPECTED_NULL;
            }
            else
            {
                problem = CfgInvalidParametersException.Problem.OVERSIZED_FIELD;
            }

            String problemContent = "Minimum length: 1 and Maximum Length: " + length;

            invalidParameters.add(field);
            invalidParamValues.add(Collections.singletonList(value));
            parameterProblems.add(problem);
            parameterProblemsContent.add(problemContent);
        }
    }
}
