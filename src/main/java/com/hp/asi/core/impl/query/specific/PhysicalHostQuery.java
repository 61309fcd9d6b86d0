/*
 * Turns a host name and admin credentials into a physical host repository entity. executeQuery
 * clears four parallel failure lists, checks field lengths, contacts the host through QueryHelper
 * for its physical name and operating system, and maps communication failures to hostname or
 * credential problems; any recorded problem is thrown as one exception. It then searches the
 * repository by the reported physical name and returns a single result: a fake entity if none is
 * stored, an update entity if name, credentials, entity name or description differ, or the stored
 * entity. checkPhysicalHostname confirms a reported physical name that differs from the input. The
 * failure lists live on a shared singleton, so executeQuery is synchronized.
 */
package com.hp.asi.core.impl.query.specific;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgInvalidEntityParametersException;
import com.hp.asi.core.api.config.CfgInvalidParametersException;
import com.hp.asi.core.api.host.HostCommunicationException;
import com.hp.asi.core.api.host.HostFactory;
import com.hp.asi.core.api.host.ManagedHost;
import com.hp.asi.core.api.host.enums.HostOperatingSystem;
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
import com.hp.asi.core.util.LoggingHelper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Query for a physical host entity type.
 */
public class PhysicalHostQuery extends BaseQuery {

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static PhysicalHostQuery singleton = null;

    // input parameter names
    private static final String HOSTNAME = "HostName";
    /**
     * These names are both keys into the caller's parameter values and parameter names of the
     * physical host entity type, read and written below.
     */
    private static final String USERNAME = "Admin Username";
    private static final String PASSWORD = "Admin Password";

    // Query Templates
    private static final String PHYSICAL_HOST_ENTITY_TYPE = "Physical Host";
    /**
     * Stores the operating system string reported by the host.
     */
    private static final String OPERATING_SYSTEM = "Operating System";

    // Entity parameter failure information
    private List<String> invalidParameters;
    /**
     * Parallel lists: entry i of each describes the same problem and they are passed together to
     * the exception constructor.
     */
    private List<Object> invalidParamValues;
    private List<CfgInvalidParametersException.Problem> parameterProblems;
    private List<Object> parameterProblemsContent;

    /**
     * Returns a singleton instance of PhysicalHostQuery.
     * @return The instance.
     */
    public static synchronized PhysicalHostQuery getInstance()
    {
        // Synchronized, so concurrent first calls cannot create two instances.
        if( singleton == null )
        {
            singleton = new PhysicalHostQuery();
        }
        return singleton;
    }

    /**
     * Executes a query to the host specified by the parameters 
     * hostname, username, and password.  
     * @param entityName Name of the entity to be created
     * @param entityDescription Description of the entity to be created
     * @param parameterValues List of all the parameter values set by the user.
     */
    @Override
    public synchronized List<QueryResult> executeQuery(String entityName,
            String entityDescription,
            Map<String, List<Object>> parameterValues)
            throws CfgException
    {
        // Reset on each call so problems from an earlier call are not reported again.
        invalidParameters = new ArrayList<String>();
        invalidParamValues = new ArrayList<Object>();
        parameterProblems = new ArrayList<CfgInvalidParametersException.Problem>();
        parameterProblemsContent = new ArrayList<Object>();

        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();

        // get possible lengths
        int maxNameLength = repositoryFactory.getMaxNameLength();
        int maxDescriptionLength = repositoryFactory.getMaxDescriptionLength();
        int maxParamValueLength = repositoryFactory.getMaxParameterValueLength();

        // Store the input parameters locally
        String hostname = (String)(parameterValues.get(HOSTNAME).get(0));
        String username = (String)(parameterValues.get(USERNAME).get(0));
        String password = (String)(parameterValues.get(PASSWORD).get(0));
        // Stays null unless the host is contacted, which must succeed before the entity-building
        // code below runs.
        String os = null;

        // check length requirements
        checkLength("Entity Name", entityName, maxNameLength);

        // The description is dereferenced directly, so it must be non-null; an empty one skips the
        // length check, while the entity name is always checked.
        if(entityDescription.length() > 0)
        {
            checkLength("Entity Description", entityDescription, maxDescriptionLength);
        }

        checkLength(HOSTNAME, hostname, maxParamValueLength);
        checkLength(USERNAME, username, maxParamValueLength);
        checkLength(PASSWORD, password, maxParamValueLength);

        // now validate
        String physHostname = null;
        try
        {
            // The host is contacted only when all three values are non-empty; any empty one has
            // already been recorded by checkLength, so the exception below still fires.
            if(!hostname.isEmpty() && !username.isEmpty() && !password.isEmpty())
            {
                ManagedHost managedHost = 
                        QueryHelper.getManagedHost(hostname, username, password);
                // This CfgException is not a HostCommunicationException, so it passes the catch
                // below and leaves the method directly.
                if (managedHost == null)
                {
                    String errorMsg = "Failed to get managed host for hostname " + hostname;
                    LoggingHelper.log(Severity.DEBUG, errorMsg, null, "managedHost returned = " + managedHost);
                    throw new CfgException(errorMsg);
                }
                // The physical name, not the input host name, is what gets stored and searched
                // for.
                physHostname = managedHost.getPhysicalName();
                os = managedHost.getOS().toString();

                // When the host reports a physical hostname different from the
                // given one, verify that it can be resolved by DNS.
                if (!physHostname.equals(hostname))
                {
                    // Only a differing physical name is checked; one equal to the input needs no
                    // further resolution.
                    if (!checkPhysicalHostname(os, physHostname, username, password))
                    {
                        String err = "The host " + hostname + 
                                " returned Physical hostname " + physHostname +
                                " that was not DNS resolvable.";
                        String detail = "Failed to add host entity: " + hostname;
                        LoggingHelper.log(Severity.ERROR, err, detail, null);
                        // The logged message keeps the host details, while the thrown message is
                        // replaced by a localized string.
                        err = InternationalHelper.getInternationalString(
                                InternationalStringConstants.PhysicalHostQuery_HostNotResolvableError);
                        throw new CfgException(err);
                    }
                }
            }
        }
        catch (HostCommunicationException ex)
        {
            // An unresolvable host is recognised by an UnknownHostException two levels down, as
            // the cause of the exception's cause.
            Throwable cause = ex.getCause();

            if (cause != null && cause.getCause() instanceof UnknownHostException)
            {
                invalidParameters.add(HOSTNAME);
                // The raw host name is recorded here, whereas checkLength records a one-element
                // list.
                invalidParamValues.add(hostname);

                parameterProblems.add(CfgInvalidParametersException.Problem.INCORRECT);
                parameterProblemsContent.add("Valid hostname needed.");
            }
            else
            {
                // Any other communication failure blames both credentials; two entries per list
                // keep the four lists aligned.
                invalidParameters.add(USERNAME);
                invalidParameters.add(PASSWORD);

                invalidParamValues.add(username);
                // A placeholder stands in for the password so it is not carried in the exception.
                invalidParamValues.add("<ENCRYPTED>");

                parameterProblems.add(CfgInvalidParametersException.Problem.INCOMPATIBLE);
                parameterProblems.add(CfgInvalidParametersException.Problem.INCOMPATIBLE);

                parameterProblemsContent.add("Valid username password combination needed.");
                parameterProblemsContent.add("Valid username password combination needed.");
            }
        }
        // report any problems
        if(!invalidParameters.isEmpty())
        {
            throw new CfgInvalidEntityParametersException(invalidParameters,
                    invalidParamValues,
                    parameterProblems,
                    parameterProblemsContent);
        }

        RepositoryEntityType physHostType =
                repositoryFactory.getEntityTypeByName(PHYSICAL_HOST_ENTITY_TYPE);

        Map<String, Object> searchParameters = new HashMap<String, Object>();
        // Searching by the reported physical name means an input alias that resolves to host db01
        // finds the entity stored under db01.
        searchParameters.put(HOSTNAME, physHostname);

        Collection<RepositoryEntity> entities = repositoryFactory.getEntities(
                PHYSICAL_HOST_ENTITY_TYPE, 
                searchParameters);

        RepositoryEntity physHostEntity = null;

        if(!entities.isEmpty())
        {
            // When several entities match, the first returned by the collection's iterator is
            // used.
            physHostEntity = entities.iterator().next();
        }

        if (physHostEntity == null)
        {
            Map<RepositoryEntityTypeParameter, List<Object>> paramValues =
                    new HashMap<RepositoryEntityTypeParameter, List<Object>>();

            List<Object> paramList = new ArrayList<Object>();
            paramList.add(physHostname);
            paramValues.put(physHostType.getParameter(HOSTNAME), paramList);

            paramList = new ArrayList<Object>();
            paramList.add(username);
            paramValues.put(physHostType.getParameter(USERNAME), paramList);

            paramList = new ArrayList<Object>();
            paramList.add(password);
            paramValues.put(physHostType.getParameter(PASSWORD), paramList);

            // A new entity takes the operating system string the host just reported.
            paramList = Collections.singletonList((Object) os);
            paramValues.put(physHostType.getParameter(OPERATING_SYSTEM), paramList);

            RepositoryEntity physHostFakeEntity;
            physHostFakeEntity = new FakeEntity(entityName, entityDescription, paramValues, physHostType, null);

            return Collections.singletonList((QueryResult)
                    new QueryResultImpl("Fake Entity", physHostFakeEntity));
        }
        else
        {
            String origHostName = (String) physHostEntity.getParameter(HOSTNAME).getValues().get(0);
            String origUsername = (String)physHostEntity.getParameter(USERNAME).getValues().get(0);
            String origPassword = (String)physHostEntity.getParameter(PASSWORD).getValues().get(0);
            // The operating system is read but is not one of the compared fields, so a changed OS
            // alone returns the stored entity, and an update keeps the stored OS.
            String origOS = (String)physHostEntity.getParameter(OPERATING_SYSTEM).getValues().get(0);

            // if any stored value of the repository entity is different,
            // generate an update entity to be persisted
            if (!origHostName.equals(physHostname) ||
                    !origUsername.equals(username) ||
                    !origPassword.equals(password) ||
                    !physHostEntity.getName().equals(entityName) ||
                    !physHostEntity.getDescription().equals(entityDescription))
            {
                // The update rewrites all four parameters, using the physical name and the newly
                // entered credentials.
                Map<RepositoryEntityTypeParameter, List<Object>> paramValues =
                        new HashMap<RepositoryEntityTypeParameter, List<Object>>();

                List<Object> paramList = new ArrayList<Object>();
                paramList.add(physHostname);
                paramValues.put(physHostType.getParameter(HOSTNAME), paramList);

                paramList = new ArrayList<Object>();
                paramList.add(username);
                paramValues.put(physHostType.getParameter(USERNAME), paramList);

                paramList = new ArrayList<Object>();
                paramList.add(password);
                paramValues.put(physHostType.getParameter(PASSWORD), paramList);

                paramList = Collections.singletonList((Object) origOS);
                paramValues.put(physHostType.getParameter(OPERATING_SYSTEM), paramList);

                // The update wraps the stored entity and carries its timestamp forward.
                RepositoryEntity physHostUpdateEntity =
                        new UpdateEntity(physHostEntity, entityName,
                        entityDescription, paramValues,
                        physHostEntity.getTimestamp());

                return Collections.singletonList((QueryResult)
                        new QueryResultImpl("Update Entity", physHostUpdateEntity));
            }
            else
            {
                // Nothing differs, so the stored entity is returned as is.
                return Collections.singletonList((QueryResult)
                        new QueryResultImpl("Original Entity", physHostEntity));
            }
        }
    }

    // helper for validating the host name is resolvable
    private boolean checkPhysicalHostname(String osString, 
            String physHostname,
            String username,
            String password)
    {
        String checkHostname = null;
        List<? extends HostFactory> hostFactories = FactoryAccess.getInstance().getHostFactories();

        // Factories that do not list the reported operating system are skipped; the first non-null
        // answer ends the search.
        for (HostFactory hf : hostFactories)
        {
            List<HostOperatingSystem> osList = hf.getSupportedSystems();
            if(!osList.contains(HostOperatingSystem.valueOf(osString)))
            {
                continue;
            }

            try
            {
                // A non-null result from any supporting factory counts as confirmation that the
                // name resolves.
                checkHostname = hf.getPhysicalHostname(physHostname, username, password);
                if (checkHostname != null)
                {
                    break;
                }
            }
            catch (HostCommunicationException hex)
            {
                // the host name is treated as not resolvable
                return false;
            }
        }

        // True only when some factory returned a name; no supporting factory, or all returning
        // null, gives false.
        if (checkHostname != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    // helper for validating the input string based on length requirements
    private void checkLength(String fieldName, String field, int maxLength)
    {
        // Unlike the P2000 check, the field must be non-null here. With maxLength 64, an empty
        // value gives UNEXPECTED_NULL, 65 characters gives OVERSIZED_FIELD, and 1 to 64 characters
        // pass.
        if (field.length() < 1 || field.length() > maxLength)
        {
            CfgInvalidParametersException.Problem problemCause;
            if (field.length() < 1)
            {
                problemCause = CfgInvalidParametersException.Problem.UNEXPECTED_NULL;
            }
            else
            {
                problemCause = CfgInvalidParametersException.Problem.OVERSIZED_FIELD;
            }

            String allowedLength = "Minimum length: 1 and Maximum Length: " + maxLength;

            invalidParameters.add(fieldName);
            List<Object> tempParamValue = Collections.singletonList((Object) field);
            // The value is wrapped in a one-element list before recording, and all four lists get
            // one entry each.
            invalidParamValues.add(tempParamValue);

            parameterProblems.add(problemCause);
            parameterProblemsContent.add(allowedLength);
        }
    }
}
