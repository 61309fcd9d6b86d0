package com.hp.asi.core.api.config;

/**
 * Keeps the missing element and builds a message tagged with its type, e.g.
 * "(CfgJobTypeStep)Deploy".
 */
public class ElementNotFoundException extends CfgException
{
    /**
     * Serialization id.
     */
    private static final long serialVersionUID = 1L;

    /** The element. */
    private Object element;

    /**
     * Instantiates a new element not found exception.
     * 
     * @param element
     *            the element
     */
    public ElementNotFoundException(Object element)
    {
        // The message must come from a static method, since the element field can only be set
        // after super() returns.
        super(getMessage(element));
        setElement(element);
    }

    /**
     * Gets the message.
     * 
     * @param element
     *            the element
     * @return the message
     */
    private static String getMessage(Object element)
    {
        StringBuffer buffer = new StringBuffer();

        // A null element gives the message "null", and getElement then returns null.
        if (element == null)
        {
            return "null";
        }

        // The first matching instanceof wins, so a subtype must be tested before any of its
        // supertypes.
        if (element instanceof CfgConfigurationType)
        {
            buffer.append("(CfgConfigurationType)");
            buffer.append(((CfgConfigurationType)element).getName());
        }
        else if (element instanceof CfgConfigurationTypeParameter)
        {
            buffer.append("(CfgConfigurationTypeParameter)");
            buffer.append(((CfgConfigurationTypeParameter)element).getName());
        }
        else if (element instanceof CfgConfiguration)
        {
            buffer.append("(CfgConfiguration)");
            buffer.append(((CfgConfiguration)element).getName());
        }
        else if (element instanceof CfgQuery)
        {
            buffer.append("(CfgQuery)");
            buffer.append(((CfgQuery)element).getName());
        }
        else if (element instanceof CfgQueryParameter)
        {
            buffer.append("(CfgQueryParameter)");
            buffer.append(((CfgQueryParameter)element).getName());
       }
        else if (element instanceof CfgJobType)
        {
            buffer.append("(CfgJobType)");
            buffer.append(((CfgJobType)element).getName());
        }
        else if (element instanceof CfgJobTypeStep)
        {
            buffer.append("(CfgJobTypeStep)");
            buffer.append(((CfgJobTypeStep)element).getName());
        }
        else if (element instanceof CfgEntity)
        {
            buffer.append("(CfgEntity)");
            buffer.append(((CfgEntity)element).getName());
        }
        else if (element instanceof CfgEntityType)
        {
            buffer.append("(CfgEntityType)");
            buffer.append(((CfgEntityType)element).getName());
        }
        else if (element instanceof CfgEntityTypeParameter)
        {
            buffer.append("(CfgEntityTypeParameter)");
            buffer.append(((CfgEntityTypeParameter)element).getName());
        }
        else
        {

            // Other types are shown as their simple class name in brackets followed by toString(),
            // e.g. "(String)abc".
            buffer.append("(");
            buffer.append(element.getClass().getSimpleName());
            buffer.append(")");
            buffer.append(element.toString());
        }

        return buffer.toString();
    }

    /**
     * Instantiates a new element not found exception.
     * 
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public ElementNotFoundException(String message, Throwable cause)
    {
        // Constructors other than the element one leave element null until setElement is called.
        super(message, cause);
    }

    /**
     * Instantiates a new element not found exception.
     * 
     * @param message
     *            the message
     */
    public ElementNotFoundException(String message)
    {
        super(message);
    }

    /**
     * Instantiates a new element not found exception.
     * 
     * @param cause
     *            the cause
     */
    public ElementNotFoundException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Sets the element.
     * 
     * @param element
     *            the new element
     */
    public void setElement(Object element)
    {
        this.element = element;
    }

    /**
     * Gets the element.
     * 
     * @return the element
     */
    public Object getElement()
    {
        return this.element;
    }
}
