/*
 * Reports one or more rejected entity parameters. The constructor takes four lists matched by
 * index (ids, attempted values, problem kinds, expected content). It first renders them into the
 * exception message, then files each entry into three maps keyed by parameter id. Callers start
 * from getInvalidParameters and look up the value, problem and expected content for each id.
 */
package com.hp.asi.core.api.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CfgInvalidEntityParametersException extends CfgException
{
    /**
     * Serializable serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Platform line separator, so a message with several problems prints one problem per line.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Holds data about our problems.
     */
    private Map<String, CfgInvalidParametersException.Problem> invalidEntityParameterProblems = new HashMap<String, CfgInvalidParametersException.Problem>();

    /**
     * Holds data about the values whose parameter had a problem.
     */
    private Map<String, List<Object>> invalidEntityParameterValues = new HashMap<String, List<Object>>();

    /**
     * Holds data about the content whose parameter had a problem.
     */
    private Map<String, Object> invalidEntityParameterProblemContent = new HashMap<String, Object>();

    public CfgInvalidEntityParametersException(
        List<String> problemEntityParameterIds,
        List<Object> problemEntityParameterValues,
        List<CfgInvalidParametersException.Problem> problemEntityParameterReasons,
        List<Object> problemEntityParameterContent)
    {
        // The message is built in a static helper because the super call must come first; an empty
        // id list gives an empty message and empty maps.
        super(
            generateErrorMessage(
                problemEntityParameterIds, problemEntityParameterValues, problemEntityParameterReasons, problemEntityParameterContent));

        // Initialize the internal fields.
        for (int i = 0; i < problemEntityParameterIds.size(); i++)
        {
            // All four lists are read at index i, so any list shorter than the id list throws
            // IndexOutOfBoundsException. A repeated id keeps only its last entry in the maps,
            // while the message still shows both.
            this.invalidEntityParameterProblems.put(
                problemEntityParameterIds.get(i),
                problemEntityParameterReasons.get(i));

            // Each value is wrapped in an immutable one-element list, so getParameterValue returns
            // the same List<Object> shape as CfgInvalidParametersException.
            this.invalidEntityParameterValues.put(
                problemEntityParameterIds.get(i),
                Collections.singletonList(problemEntityParameterValues.get(i)));

            this.invalidEntityParameterProblemContent.put(
                problemEntityParameterIds.get(i),
                problemEntityParameterContent.get(i));
        }
    }

    /**
     * Create message text for the exception.
     */
    private static String generateErrorMessage(
        List<String> entityParameterIds,
        List<Object> entityParameterAttemptedValues,
        List<CfgInvalidParametersException.Problem> entityParameterProblems,
        List<Object> entityParameterContent)
    {
        StringBuffer errorMessage = new StringBuffer(1000);

        // Example: INCORRECT, id port, value 99, content 80 renders as "INCORRECT : port=99 :
        // Expected Value=80" plus a line separator; a null value prints as null.
        for (int i = 0; i < entityParameterIds.size(); i++)
        {
            Object value = entityParameterAttemptedValues.get(i);

            errorMessage.append(entityParameterProblems.get(i));
            errorMessage.append(" : ");
            errorMessage.append(entityParameterIds.get(i));
            errorMessage.append("=");
            errorMessage.append(value);
            errorMessage.append(" : ");
            errorMessage.append("Expected Value=");
            errorMessage.append(entityParameterContent.get(i));
            errorMessage.append(NEWLINE);
        }

        return errorMessage.toString();
    }

    public Set<String> getInvalidParameters()
    {
        // Returns the map's live key view, not a copy, so removing a key through it also drops
        // that id's problem.
        return invalidEntityParameterProblems.keySet();
    }

    public List<Object> getParameterValue(String invalidParameterId)
    {
        // Returns null for an id that was never reported.
        return invalidEntityParameterValues.get(invalidParameterId);
    }

    public CfgInvalidParametersException.Problem getParameterProblem(String invalidParameterId)
    {
        return invalidEntityParameterProblems.get(invalidParameterId);
    }

    public Object getParameterProblemContent(String invalidParameterId)
    {
        return invalidEntityParameterProblemContent.get(invalidParameterId);
    }

}
