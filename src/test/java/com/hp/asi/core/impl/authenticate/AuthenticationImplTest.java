/*
 * Calls AuthenticationImpl.getInstance(false) and tries each of its three account changes, the
 * admin password, adding or modifying a user, and removing a user, with a session key that was
 * never issued. Each call must throw NotAuthenticatedException. If a call returns normally, fail
 * reports that the change went through. The empty catch blocks are the passing path for each of
 * the three tries.
 */
package com.hp.asi.core.impl.authenticate;

import static org.junit.Assert.fail;

import com.hp.asi.core.api.common.NotAuthenticatedException;

import org.junit.Test;

/**
 * The storage portal's own accounts, as the start hands them to the configuration service.
 */
public class AuthenticationImplTest
{
    @Test
    public void accountChangesRefuseAnUnknownSession () throws Exception
    {
        AuthenticationImpl authentication = AuthenticationImpl.getInstance (false) ;
        try
        {
            authentication.modifyAdminPassword ("unknown", "old", "new") ;
            fail ("admin password changed without a session") ;
        }
        catch (NotAuthenticatedException e)
        {
        }
        try
        {
            authentication.addOrModifyUserPassword ("unknown", "bob", "new") ;
            fail ("user password changed without a session") ;
        }
        catch (NotAuthenticatedException e)
        {
        }
        try
        {
            authentication.removeUser ("unknown", "bob") ;
            fail ("user removed without a session") ;
        }
        catch (NotAuthenticatedException e)
        {
        }
    }
}
