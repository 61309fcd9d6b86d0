/*
 * Validates the settings for a VCenter repository entity, confirms them against a live vCenter,
 * and reports whether the entity must be created, updated or left alone. executeQuery resets four
 * parallel lists on the shared singleton. checkLength and validateVCenter then append one entry to
 * each list per problem, and executeQuery throws CfgInvalidEntityParametersException built from
 * them when any problem was found. With valid input it looks up the stored entity by URL through
 * getVCenterEntity and returns a single QueryResult labelled "Fake Entity", "Update Entity" or
 * "Original Entity". The problem lists are instance state, so executeQuery is synchronized and the
 * helpers only make sense after its reset.
 */
package com.hp.asi.core.impl.query.specific;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgInvalidEntityParametersException;
import com.hp.asi.core.api.config.CfgInvalidParametersException;
import com.hp.asi.core.api.query.QueryResult;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.api.vm.ManagedVCenter;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VInvalidParameterException;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.query.common.BaseQuery;
import com.hp.asi.core.impl.query.common.FakeEntity;
import com.hp.asi.core.impl.query.common.QueryResultImpl;
import com.hp.asi.core.impl.query.common.UpdateEntity;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * VCenterQuery is a database query that is used to generate FakeEntity and UpdateEntity
 * for VCenter entity
 */
public class VCenterQuery extends BaseQuery {
    private static VCenterQuery singleton = null;
    private static final String URL = "VCenter URL";
    private static final String USERNAME = "VCenter Username";
    private static final String PASSWORD = "VCenter Password";
    private static final String VCENTER_ENTITY_TYPE = "VCenter";
    private static final String NAME = "VCenter Name";
    private static final String PORT = "VCenter Port";
    /**
     * Four lists kept in lockstep: index i of each describes the same problem, giving the
     * parameter, the offending value, the kind of problem and an explanation.
     */
    private List<String> invalidParameters;
    private List<Object> invalidParamValues;
    private List<CfgInvalidParametersException.Problem> parameterProblems;
    private List<Object> parameterProblemsContent;

    public static synchronized VCenterQuery getInstance() {
        if (singleton == null) {
            singleton = new VCenterQuery();
        }
        return singleton;
    }

    @Override
    public synchronized List<QueryResult> executeQuery(String name, String description,
            Map<String, List<Object>> parameterValues) throws CfgInvalidEntityParametersException,
            CfgException {
        // Reset on each call so that problems from an earlier query on the singleton are not
        // reported again.
        invalidParameters = new ArrayList<String>();
        invalidParamValues = new ArrayList<Object>();
        parameterProblems = new ArrayList<CfgInvalidParametersException.Problem>();
        parameterProblemsContent = new ArrayList<Object>();
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        int nameLength = repositoryFactory.getMaxNameLength();
        int descLength = repositoryFactory.getMaxDescriptionLength();
        int paramValueLength = repositoryFactory.getMaxParameterValueLength();
        // Each of the four keys must be present with at least one value. A missing key fails here
        // with a runtime exception before any validation runs.
        String url = (String) parameterValues.get(URL).get(0);
        String username = (String) parameterValues.get(USERNAME).get(0);
        String password = (String) parameterValues.get(PASSWORD).get(0);
        String port = (String) parameterValues.get(PORT).get(0);
        ManagedVCenter vCenter = null;
        // The name is always checked. The description is checked only when non-empty, so null or
        // "" is accepted.
        checkLength("Entity Name", name, nameLength);
        if (description != null && description.length() > 0) {
            checkLength("Entity Description", description, descLength);
        }
        checkLength(URL, url, paramValueLength);
        checkLength(USERNAME, username, paramValueLength);
        checkLength(PASSWORD, password, paramValueLength);
        // The connection is attempted even when length checks have already failed, so that all
        // problems are reported in one exception.
        vCenter = validateVCenter(url, port, username, password);
        // After this check vCenter is non-null, because validateVCenter records a problem whenever
        // it returns null.
        if (!invalidParameters.isEmpty()) {
            throw new CfgInvalidEntityParametersException(invalidParameters, invalidParamValues,
                    parameterProblems, parameterProblemsContent);
        }
        // The stored name comes from the live vCenter, not from the caller's input.
        String vCenterName = vCenter.getName();
        RepositoryEntityType vCenterType = repositoryFactory
                .getEntityTypeByName(VCENTER_ENTITY_TYPE);
        // The URL is the lookup key, so it is never compared below; a different URL means a
        // different entity.
        RepositoryEntity entity = getVCenterEntity(vCenterType, url);
        if (entity == null) {
            Map<RepositoryEntityTypeParameter, List<Object>> params =
                    new HashMap<RepositoryEntityTypeParameter, List<Object>>();
            List<Object> vCenterUrlList = Collections.singletonList((Object) url);
            List<Object> vCenterUsernameList = Collections.singletonList((Object) username);
            List<Object> vCenterPasswordList = Collections.singletonList((Object) password);
            List<Object> portList = Collections.singletonList((Object) port);
            List<Object> vCenterNameList = Collections.singletonList((Object) vCenterName);
            // The port is stored as given, even when null, and the name discovered from the
            // vCenter fills the Name parameter.
            params.put(vCenterType.getParameter(URL), vCenterUrlList);
            params.put(vCenterType.getParameter(USERNAME), vCenterUsernameList);
            params.put(vCenterType.getParameter(PASSWORD), vCenterPasswordList);
            params.put(vCenterType.getParameter(PORT), portList);
            params.put(vCenterType.getParameter(NAME), vCenterNameList);
            FakeEntity fakeEntity = new FakeEntity(name, description, params, vCenterType, null);
            List<QueryResult> queryResults = Collections.singletonList(
                    (QueryResult) new QueryResultImpl("Fake Entity", fakeEntity));
            return queryResults;
        }
        String retrievedUsername = (String) entity.getParameter(USERNAME).getValues().get(0);
        String retrievedPassword = (String) entity.getParameter(PASSWORD).getValues().get(0);
        String retrievedName = (String) entity.getParameter(NAME).getValues().get(0);
        String retrievedPort = (String) entity.getParameter(PORT).getValues().get(0);
        // Produces an update when any of these differs: username, password, discovered name, port,
        // entity name or description. Ports count as equal when both are null. Example: stored
        // port "443" and given null makes retrievedPort non-null and unequal, so an Update Entity
        // is returned.
        if (!(retrievedUsername.equals(username) && retrievedPassword.equals(password)
                && retrievedName.equals(vCenterName) && ((retrievedPort == null && port == null) ||
                (retrievedPort != null && retrievedPort.equals(port))) &&
                entity.getName().equals(name) && entity.getDescription().equals(description))) {
            Map<RepositoryEntityTypeParameter, List<Object>> params =
                    new HashMap<RepositoryEntityTypeParameter, List<Object>>();
            List<Object> vCenterUrlList = Collections.singletonList((Object) url);
            List<Object> vCenterUsernameList = Collections.singletonList((Object) username);
            List<Object> vCenterPasswordList = Collections.singletonList((Object) password);
            List<Object> portList = Collections.singletonList((Object) port);
            List<Object> vCenterNameList = Collections.singletonList((Object) vCenterName);
            params.put(vCenterType.getParameter(URL), vCenterUrlList);
            params.put(vCenterType.getParameter(USERNAME), vCenterUsernameList);
            params.put(vCenterType.getParameter(PASSWORD), vCenterPasswordList);
            params.put(vCenterType.getParameter(PORT), portList);
            params.put(vCenterType.getParameter(NAME), vCenterNameList);
            // Carries the existing timestamp along with the new name, description and full
            // parameter set.
            UpdateEntity updateEntity = new UpdateEntity(entity, name, description, params,
                    entity.getTimestamp());
            List<QueryResult> queryResults = Collections.singletonList(
                    (QueryResult) new QueryResultImpl("Update Entity", updateEntity));
            return queryResults;
        }
        // Everything matched, so the stored entity is returned unchanged.
        List<QueryResult> queryResults = Collections.singletonList(
                (QueryResult) new QueryResultImpl("Original Entity", entity));
        return queryResults;
    }

    /**
     * Returns the first VCenter entity whose URL parameter equals url. Otherwise it logs at
     * INFORMATION level and returns null, since absence only means a new entity is needed.
     */
    private RepositoryEntity getVCenterEntity(RepositoryEntityType entity, String url) {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        Map<String, Object> propertyParams = new HashMap<String, Object>();
        propertyParams.put(URL, url);
        List<RepositoryEntity> vCenterList = new ArrayList<RepositoryEntity>();
        vCenterList.addAll(repositoryFactory.getEntities(VCENTER_ENTITY_TYPE, propertyParams));
        if (vCenterList.isEmpty()) {
            final String message = "Failed to retrieve VCenter entity with url :" + url;
            LoggingHelper.log(Severity.INFORMATION, "VCenter is not in repository:",
                    message, null);
            return null;
        } else {
            return vCenterList.get(0);
        }
    }

    /**
     * Every failure, including any Throwable, is logged and turned into a null result. It then
     * becomes a reported parameter problem instead of an exception.
     */
    private ManagedVCenter validateVCenter(String url, String port, String username,
            String password) {
        ManagedVCenter vCenter = null;
        VFactory vFactory = FactoryAccess.getInstance().getVmFactory();
        try {
            vCenter = vFactory.getManagedVCenter(url, port, username, password);
        } catch (VInvalidParameterException e) {
            LoggingHelper.logException("Failed to retrieve ManagedVCenter object", e);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException("Failed to retrieve ManagedVCenter object", e);
        } catch (Throwable e) {
            LoggingHelper.logThrowable("Failed to retrieve ManagedVCenter object", e);
        }
        if (vCenter == null) {
            String message = "Validation failed for the vCenter with url: " + url;
            LoggingHelper.log(Severity.ERROR, message, null, null);
            // One combined entry covers the URL and the credentials, since all of them feed the
            // single connection attempt. Only the URL is recorded as the value.
            invalidParameters.add("Url or Username-password combination");
            invalidParamValues.add(Collections.singletonList((Object) ("Hostname=" + url)));
            parameterProblems.add(CfgInvalidParametersException.Problem.INCORRECT);
            parameterProblemsContent.add(
                    "Valid URL and valid username-password combination needed");
        }
        return vCenter;
    }

    /**
     * Records a problem when field is null, empty or longer than length. Example with length 10: a
     * 12-character value gives OVERSIZED_FIELD, null or "" gives UNEXPECTED_NULL, and 1 to 10
     * characters records nothing.
     */
    private void checkLength(String param, String field, int length) {
        CfgInvalidParametersException.Problem problem;
        if ((field == null) || (field.length() < 1) || (field.length() > length)) {
            if (field != null && field.length() >= 1) {
                problem = CfgInvalidParametersException.Problem.OVERSIZED_FIELD;
            } else {
                problem = CfgInvalidParametersException.Problem.UNEXPECTED_NULL;
            }
            String errorMessage = "Minimum length: 1 and Maximum Length: " + length;
            invalidParameters.add(param);
            invalidParamValues.add(Collections.singletonList((Object) field));
            parameterProblems.add(problem);
            parameterProblemsContent.add(errorMessage);
        }
    }
}
