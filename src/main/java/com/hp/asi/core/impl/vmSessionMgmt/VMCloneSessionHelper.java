/*
 * Clones vCenter user sessions named by a session string and shares each clone among callers,
 * counting how many hold it. cloneServiceInstance connects with the caller's session, clones it
 * and records the original, the clone and a usage count, all keyed by the session string.
 * closeCloneSession lowers the count and logs the clone out once no user remains and the original
 * session no longer answers. A thread started at class load repeats that check for every clone at
 * an interval from the SessionCleanupTime setting, and all map updates run under the class lock.
 */
package com.hp.asi.core.impl.vmSessionMgmt;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.vm.CannotCloneSessionException;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.util.LoggingHelper;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class VMCloneSessionHelper {

    /**
     * Keyed by the caller's session string: the clone, the connection opened with the caller's
     * session, and how many callers hold the clone.
     */
    private static Map<String, ServiceInstance> cloneSessionMap;
    private static Map<String, ServiceInstance> originalSessionMap;
    private static Map<String, Integer> cloneSessionUsageMap;
    /**
     * Interval in milliseconds, used when SessionCleanupTime is absent or not a whole number.
     */
    private static long DEFAULT_CLEANUP_TIME = 60000; // 1 minute;
    private static String sessionCleanupTime;

    static {
        cloneSessionMap = new HashMap<String, ServiceInstance>();
        originalSessionMap = new HashMap<String, ServiceInstance>();
        cloneSessionUsageMap = new HashMap<String, Integer>();
        sessionCleanupTime = ApplicationConfiguration.getProperty("SessionCleanupTime", Long.toString(DEFAULT_CLEANUP_TIME));

        // start a session cleaner thread
        SessionCleaner sc = new SessionCleaner();
        // The cleaner runs from class initialization on, before any session has been cloned.
        sc.start();
    }

    public static ServiceInstance getClonedServiceInstance(final String sessionStr) {
        // Reads the map without the class lock and leaves the usage count unchanged.
        return cloneSessionMap.get(sessionStr);
    }

    /**
     * A null session gives null. An existing clone is reused and its count raised, so each
     * successful call is meant to be matched by one closeCloneSession.
     */
    public synchronized static ServiceInstance cloneServiceInstance(final String url, final String sessionStr) throws VConnectionFailureException, CannotCloneSessionException {
        if (sessionStr == null) {
            return null;
        }
        ServiceInstance cloneSI = cloneSessionMap.get(sessionStr);
        if (cloneSI != null) {
            addSessionUser(sessionStr);
            return cloneSI;
        }
        ServiceInstance serviceInstance = null;
        // The session is sent as a quoted vmware_soap_session cookie value.
        String sessionPassedIn = "vmware_soap_session=" + "\"" + sessionStr + "\"";
        try {
            serviceInstance = new ServiceInstance(new URL(url),
                    sessionPassedIn, false);
            // Recorded so that isOriginalSessionClosed can later probe whether the caller's
            // session still answers.
            originalSessionMap.put(sessionStr, serviceInstance);
        } catch (RemoteException e) {
            LoggingHelper.logException("Failed to connect to vCenter server.", e);
        } catch (MalformedURLException e) {
            LoggingHelper.logException("Failed to connect to vCenter server.", e);
        }
        if (serviceInstance == null) {
            String msg = "Failed to connect to vCenter server " + url;
            String msg1 = "ServiceInstance retrieved = " + serviceInstance;
            LoggingHelper.log(Severity.ERROR, msg, null, msg1);
            throw new VConnectionFailureException(msg);
        }
        String errorMsg = "Failed to clone user session";
        try {
            // Every clone failure is logged and rethrown as CannotCloneSessionException, while the
            // original connection stays recorded.
            ServiceInstance cloneService = serviceInstance.getSessionManager().cloneSession(true);
            cloneSessionMap.put(sessionStr, cloneService);
            addSessionUser(sessionStr);
            return cloneService;
        } catch (InvalidLogin ex) {
            LoggingHelper.logException(errorMsg, ex);
            throw new CannotCloneSessionException(ex); 
        } catch (RuntimeFault ex) {
            LoggingHelper.logException(errorMsg, ex);
            throw new CannotCloneSessionException(ex);
        } catch (RemoteException ex) {
            LoggingHelper.logException(errorMsg, ex);
            throw new CannotCloneSessionException(ex);
        } catch (MalformedURLException ex) {
            LoggingHelper.logException(errorMsg, ex);
            throw new CannotCloneSessionException(ex);
        } 
    }

    public synchronized static void closeCloneSession(String sessionStr) {
        // With two callers and one close, the count drops to 1 and the clone stays open. Logout
        // errors are ignored so the entries are still removed.
        removeSessionUser(sessionStr);

        if (isOriginalSessionClosed(sessionStr)) {
            Integer num = cloneSessionUsageMap.get(sessionStr);
            if (num == null || num.intValue() == 0) {
                try {
                    ServiceInstance cloneService = cloneSessionMap.get(sessionStr);
                    if (cloneService != null) {
                        // Close the session
                        cloneService.getSessionManager().logout();
                    }
                } catch (Exception ignore) {
                }
                cloneSessionMap.remove(sessionStr);
                cloneSessionUsageMap.remove(sessionStr);
            }
        }
    }

    /**
     * No record counts as closed. Otherwise any user name reply from the original connection means
     * open, while a NullPointerException or other RuntimeException means closed and drops the
     * record.
     */
    private synchronized static boolean isOriginalSessionClosed(String sessionStr) {
        ServiceInstance from = originalSessionMap.get(sessionStr);
        if (from == null) {
            return true;
        }

        try {
            from.getSessionManager().getCurrentSession().getUserName();
            return false;
        } catch (NullPointerException e) {
            originalSessionMap.remove(sessionStr);
        } catch (RuntimeException e) {
            originalSessionMap.remove(sessionStr);
        }
        return true;
    }

    /**
     * Called only from cloneServiceInstance while it holds the class lock; starts the count at 1
     * or adds one.
     */
    private static void addSessionUser(String sessionStr) {
        final String sessionId = sessionStr;
        Integer num = cloneSessionUsageMap.get(sessionId);
        if (num == null) {
            num = new Integer(1);
            cloneSessionUsageMap.put(sessionId, num);
        } else {
            num = Integer.valueOf(num.intValue() + 1);
            cloneSessionUsageMap.put(sessionId, num);
        }
    }

    /**
     * Null or unknown sessions are ignored and the count never drops below zero.
     */
    private static void removeSessionUser(String sessionStr) {
        if (sessionStr == null) {
            return;
        }
        final String sessionId = sessionStr;
        Integer num = cloneSessionUsageMap.get(sessionId);
        if (num == null || num.intValue() <= 0) {
            return;
        } else {
            num = Integer.valueOf(num.intValue() - 1);
            cloneSessionUsageMap.put(sessionId, num);
        }
    }

    /**
     * Each pass sweeps all clones under the class lock, then sleeps outside it so callers are not
     * blocked during the wait.
     */
    private static class SessionCleaner extends Thread {

        public SessionCleaner() {
            super();
            this.setName("SessionCleanerThread");
        }

        @Override
        public void run() {
            while (true) {

                synchronized (VMCloneSessionHelper.class) {
                    // Loops over a copy of the keys so entries can be removed from cloneSessionMap
                    // during the loop.
                    Set<String> _sessions = new HashMap<String, ServiceInstance>(
                            cloneSessionMap).keySet();

                    Iterator<String> _iterator = _sessions.iterator();
                    while (_iterator.hasNext()) {
                        String _currElementKey = _iterator.next();
                        // Like closeCloneSession, this logs the clone out before removing its
                        // entry.
                        if (isOriginalSessionClosed(_currElementKey)) {
                            Integer num = cloneSessionUsageMap.get(_currElementKey);
                            if (num.intValue() == 0) {
                                try {
                                    ServiceInstance cloneService = cloneSessionMap.get(_currElementKey);
                                    if (cloneService != null) {
                                        cloneService.getSessionManager().logout();
                                    }
                                } catch (Exception ignore) {
                                }
                                cloneSessionMap.remove(_currElementKey);
                                cloneSessionUsageMap.remove(_currElementKey);
                            }
                        }
                    }
                }
                // Parsed anew each pass, so an unparsable setting falls back to 60000 ms, one
                // minute.
                long cleanUpTime = DEFAULT_CLEANUP_TIME;
                try {
                    cleanUpTime = Long.parseLong(sessionCleanupTime);
                } catch (NumberFormatException e) {
                }
                try {
                    sleep(cleanUpTime);
                } catch (InterruptedException e) {
                    // An interrupt ends the cleaner for good.
                    return;
                }
            }

        }
    }
}
