package com.hp.asi.core.api.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Carries one Problem, a list of attempted values and expected content per parameter id (the
 * parameter's name), all matched by index.
 */
public class CfgInvalidParametersException extends CfgException
{
    /**
     * Problem enum. Defines all the possible problems that we may report here. These will have to be "generic" problems
     * as this interface deals with all configuration types.
     */
    public enum Problem {
        /**
         * Invalid parameter. Whenever input value of a parameter does not match an expected format. Example is using a
         * text string where an integer is expected.
         */
        INVALID_PARAMETER_TYPE,

        /**
         * Unexpected null value. Reported whenever an instance requires a value and a null value is provided as input
         * value.
         */
        UNEXPECTED_NULL,

        /**
         * Incompatible value. Reported for instance (and existence checks) if an instance over reference data or within
         * the system determines that the provided input value for a parameter is not compatible with value(s) obtained
         * not from the configuration management interface but rather "other" parts. An Example would be that a
         * connection cannot be established using a provided IP address. (Note that this check can be also via passing
         * the configuration to a runtime entity and having it verify the values using the supporting a dummy "verify"
         * method.)
         */
        INCOMPATIBLE,

        /**
         * Incorrect value. Reported whenever the format is correct but the value does not match any of the values
         * required by the parameter.
         */
        INCORRECT,

        /**
         * Not unique. The value is provided for a parameter changes the uniqueness.
         */
        NOT_UNIQUE,

        /**
         * Oversized field. Reported whenever a field is larger than allowed by the implementation.
         */
        OVERSIZED_FIELD,

        /**
         * Not found. Reported whenever object not found.
         */
        NOT_FOUND,

        /**
         * An unknown exception - will have the root cause defined as well.
         */
        EXCEPTION,
    }

    /**
     * Serializable serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Holds data about our problems.
     */
    private Map<String, CfgInvalidParametersException.Problem> invalidParameterProblems =
        new HashMap<String, CfgInvalidParametersException.Problem>();

    /**
     * Holds data about the values whose parameter had a problem.
     */
    private Map<String, List<Object>> invalidParameterValues = new HashMap<String, List<Object>>();

    /**
     * Holds data about the content whose parameter had a problem.
     */
    private Map<String, Object> invalidParameterProblemContent = new HashMap<String, Object>();

    /**
     * Every list must be at least as long as the id list. Each inner value list must be non-empty,
     * because only its first element is read for the message.
     */
    public CfgInvalidParametersException(
        List<String> problemParameterIds,
        List<List<Object>> problemParameterValues,
        List<Problem> problemParameterReasons,
        List<Object> problemParameterContent)
    {
        // The message comes first, since the fields can only be filled after super() returns.
        super(generateMessageList(problemParameterIds, problemParameterValues, problemParameterReasons, problemParameterContent));

        // Initialize the internal fields.
        for (int i = 0; i < problemParameterIds.size(); i++)
        {
            // A repeated id keeps only its last problem, values and content here, but the message
            // still lists every occurrence.
            this.invalidParameterProblems.put(problemParameterIds.get(i), problemParameterReasons.get(i));
            this.invalidParameterValues.put(problemParameterIds.get(i), problemParameterValues.get(i));
            this.invalidParameterProblemContent.put(problemParameterIds.get(i), problemParameterContent.get(i));
        }
    }

    private static String generateMessageList(
        List<String> parameterIds,
        List<List<Object>> parameterAttemptedValues,
        List<Problem> parameterProblems,
        List<Object> problemParameterContent)
    {
        StringBuffer errorMessage = new StringBuffer(1000);

        for (int i = 0; i < parameterIds.size(); i++)
        {
            String name = parameterIds.get(i);
            List<Object> value = parameterAttemptedValues.get(i);
            // Only the first attempted value is shown. An empty list throws
            // IndexOutOfBoundsException here.
            Object firstAtemptedValue = value.get(0);

            errorMessage.append(parameterProblems.get(i));
            errorMessage.append(": ");
            errorMessage.append(name);
            errorMessage.append("=");

            // Entities are shown by name rather than by toString. For example, "NOT_UNIQUE:
            // host=web01: Expected Value=null" has no space before the colons.
            if (firstAtemptedValue instanceof CfgEntity)
            {
                errorMessage.append(((CfgEntity)firstAtemptedValue).getName());

            }
            else
            {
                errorMessage.append(firstAtemptedValue);
            }

            errorMessage.append(": ");
            errorMessage.append("Expected Value=");
            errorMessage.append(problemParameterContent.get(i));
            errorMessage.append(NEWLINE);
        }

        return errorMessage.toString();
    }

    public Set<String> getInvalidParameters()
    {
        // This is a live view of the map keys, one per distinct id.
        return invalidParameterProblems.keySet();
    }

    public List<Object> getParameterValue(CfgConfigurationTypeParameter parameter)
    {
        return invalidParameterValues.get(parameter.getName());
    }

    public Problem getParameterProblem(CfgConfigurationTypeParameter parameter)
    {
        return invalidParameterProblems.get(parameter.getName());
    }

    public Object getParameterProblemContent(CfgConfigurationTypeParameter parameter)
    {
        return invalidParameterProblemContent.get(parameter.getName());
    }
}
