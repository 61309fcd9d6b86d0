package com.hp.asi.core.api.invocation;

/**
 * Occurs when another job is already running on the same host.
 */
public class AnotherJobInProgressException extends InvocationException
{
    /**
	 * Serialization ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The message pattern is loaded once, when the class is initialized, and shared by every
	 * instance.
	 */
	private static String Blah = 
    		InternationalHelper.getInternationalString(InternationalStringConstants.InvocationFactoryImpl_multipleJobsError);

	private String conflictingObject;
    /**
     * @param conflictingObject the ID of the object that was already in use when the job was started.
     */
    public AnotherJobInProgressException(String conflictingObject)
    {
        // The pattern is applied with String.format, so it needs %s-style placeholders, not
        // MessageFormat braces.
        super(String.format(Blah, conflictingObject));
        this.conflictingObject = conflictingObject;
    }
    
    /**
     * @return The ID of the object that was already in use when the job was started.
     */
    public String getConflictingObject()
    {
    	return conflictingObject;
    }
}
