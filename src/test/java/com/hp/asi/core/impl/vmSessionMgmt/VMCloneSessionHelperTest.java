/*
 * Starts the web service once for the class, obtains a session token from the single sign-on
 * singleton, and drives VMCloneSessionHelper's static clone cache, which is keyed by that token.
 * The first test checks that clones are reused and that closing takes two steps; the second points
 * the helper at a port where nothing listens.
 */
package com.hp.asi.core.impl.vmSessionMgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.impl.remote.RemoteTestHost;
import com.hp.asi.core.impl.service.ServiceProcess;
import com.hp.asi.core.util.Encryptor;
import com.hp.asi.stubs.vcenter.VCenterSingleSignOn;
import com.hp.asi.stubs.vcenter.ws.VCenterWebService;
import com.vmware.vim25.mo.ServiceInstance;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * {@link VMCloneSessionHelper} clones sessions of the vCenter sign-on stand-in through the vCenter
 * web-service stand-in, run in this JVM.
 */
public class VMCloneSessionHelperTest {

    private static VCenterWebService webService;

    @BeforeClass
    public static void start() throws Exception {
        RemoteTestHost.startLogging();
        webService = new VCenterWebService(0);
    }

    @AfterClass
    public static void stop() {
        webService.stop();
    }

    @Test
    public void aCloneIsSharedAndLoggedOutWhenTheOriginalIsGoneAndNoUserIsLeft() throws Exception {
        VCenterSingleSignOn signOn = VCenterSingleSignOn.getInstance();
        String session = signOn.generateToken("vcadmin", Encryptor.getInstance().encrypt("vcpass1"));

        // A second clone call for the same session returns the cached instance, so the clone now
        // has two users.
        ServiceInstance clone = VMCloneSessionHelper.cloneServiceInstance(webService.getUrl(), session);
        assertSame(clone, VMCloneSessionHelper.getClonedServiceInstance(session));
        assertEquals("vcadmin", clone.getSessionManager().getCurrentSession().getUserName());
        assertSame(clone, VMCloneSessionHelper.cloneServiceInstance(webService.getUrl(), session));

        signOn.invalidateToken(session);
        // After the token is invalidated, the first close drops only one user, and the clone stays
        // logged in.
        VMCloneSessionHelper.closeCloneSession(session);
        assertNotNull("one user is left", clone.getSessionManager().getCurrentSession());
        // The second close logs the clone out and removes it from the cache.
        VMCloneSessionHelper.closeCloneSession(session);
        assertNull("the clone is logged out", clone.getSessionManager().getCurrentSession());
        assertNull(VMCloneSessionHelper.getClonedServiceInstance(session));
    }

    @Test(expected = VConnectionFailureException.class)
    public void anUnreachableVCenterGivesAConnectionFailure() throws Exception {
        // freePort returns a port that is closed again, so the connection is refused and the
        // helper throws VConnectionFailureException.
        VMCloneSessionHelper.cloneServiceInstance("http://127.0.0.1:" + ServiceProcess.freePort() + "/sdk", "some-session");
    }
}
