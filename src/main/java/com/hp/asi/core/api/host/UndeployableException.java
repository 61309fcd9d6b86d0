/*
 * Message-only subtype of HostCommunicationException, so handlers catching that type catch it too.
 */
package com.hp.asi.core.api.host;

public class UndeployableException extends HostCommunicationException
{

private static final long serialVersionUID = 1L;

public UndeployableException(final String message)
{
    super(message);
}

}
