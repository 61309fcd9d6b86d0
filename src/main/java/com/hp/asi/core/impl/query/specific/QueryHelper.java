/*
 * Static helpers that query the factories registered in FactoryAccess for storage arrays, hosts
 * and license counts. getManagedArrays asks every array factory that supports the requested
 * ArrayType and keeps only the arrays of exactly that type. checkArrayExists builds on it to test
 * for a named array, and turns communication failures into a CfgException with a localized
 * message. checkLicense reads the remaining license count, and getManagedHost returns the first
 * host that any host factory can resolve. No state is kept between calls.
 */
package com.hp.asi.core.impl.query.specific;

import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.array.ManagedArray;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.host.HostCommunicationException;
import com.hp.asi.core.api.host.HostFactory;
import com.hp.asi.core.api.host.ManagedHost;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for the queries.
 * It will handle functionalities like getManagedArrays
 */
public class QueryHelper {

    /**
     * This method obtains a list of ManagedArray objects based on an ArrayType enum
     * @param arrayType - the array type that we want to scan for
     * @param controllerUrl - if arraytype is CV this will be the hostname of the Command view Instance
     * @param userName - if arraytype is CV this will be the username for CV
     * @param password - if arraytype is CV this will be the password for CV
     * @return List<ManagedArray>, a list of ManagedArray objects based on the array type
     * @throws ArrayCommunicationException if an array factory fails to retrieve its arrays
     */
    public static List<ManagedArray> getManagedArrays(final ArrayType arrayType,
            final String controllerUrl, final String userName, final String password)
            throws ArrayCommunicationException {
        // Collects matches from all factories. It stays empty when no factory supports the type,
        // so the method then returns an empty list rather than null.
        final List<ManagedArray> foundArrays = new ArrayList<ManagedArray>();
        String s;

        // For these four types all three credentials must be non-null. Other types skip the check
        // and pass whatever they received, nulls included, on to the factories.
        switch (arrayType) {
            case HP_EVA:
            case HP_LEFTHAND:
            case HP_P2000:
            case HP_P10000:
                if ((controllerUrl == null) || (userName == null) || (password == null)) {
                    s = InternationalHelper.getInternationalString(
                            InternationalStringConstants.QueryHelper_CVCredentialsNullError);
                    // Thrown as an Error rather than ArrayCommunicationException, so the catch
                    // blocks below do not see it, and neither do callers that catch only that
                    // exception.
                    throw new Error(s);
                }
                break;
            default:
                break;
        }

        LoggingHelper.log(Severity.INFORMATION,
                "QueryHelper trying to retrieve arrays from the array API",
                "ArrayType = " + arrayType.toString(), null);

        for (ArrayFactory factory : FactoryAccess.getInstance().getArrayFactories()) {
            try {
                // Factories that do not list the type are never contacted. A factory may still
                // return arrays of several types, which is why the type filter below is needed.
                if (factory.getSupportedArrayTypes().contains(arrayType)) {
                    List<? extends ManagedArray> managedArrays = factory.getManagedArrays(controllerUrl,
                            userName, password);

                    if ((managedArrays != null) && (!managedArrays.isEmpty())) {
                        for (ManagedArray managedArray : managedArrays) {
                            if (managedArray.getArrayType().equals(arrayType)) {
                                foundArrays.add(managedArray);
                            }
                        }
                    }
                }
            } catch (ArrayCommunicationException arrayCommEx) {
                LoggingHelper.logException("Could not retrieve managed arrays of type "
                                + arrayType.toString() + " with parameters hostname: "
                                + controllerUrl + " Username: " + userName,
                        arrayCommEx);
                // The first failing factory ends the whole scan, and arrays already gathered from
                // earlier factories are discarded.
                throw arrayCommEx;
            } catch (Exception ex) {
                LoggingHelper.logException("Could not retrieve managed arrays for the CV server with hostname: "
                                + controllerUrl, ex);
                // Any other exception is wrapped so that callers handle one checked type. Only its
                // message is kept; the original stack trace survives only in the log.
                throw new ArrayCommunicationException(ex.getMessage());
            }
        }

        LoggingHelper.log(Severity.INFORMATION, "Completed request ",
                "Retrieved " + foundArrays.size()
                        + " arrays from the array API successfully",
                "QueryHelper method completed successfully");
        return foundArrays;
    }
    
    /**
     * arrayUrl, not controllerUrl, is what getManagedArrays receives as its connection target;
     * controllerUrl only fills the error text. Returns true when a returned array's name equals
     * arrayName exactly, which is case-sensitive.
     */
    static boolean checkArrayExists(final ArrayType desiredType, final String arrayUrl,
            final String username, final String password, String arrayName,
            final String controllerUrl) throws CfgException {
        boolean foundArray = false;
        List<ManagedArray> foundArrays = new ArrayList<ManagedArray>();


        try {
            foundArrays.addAll((getManagedArrays(desiredType, arrayUrl, username, password)));
        } catch (ArrayCommunicationException exc) {
            LoggingHelper.logException("Could not retrieve managed arrays of type "
                            + desiredType + " with parameters hostname: "
                            + arrayUrl + " Username: " + username, exc);

            // The same two URLs are passed several times, in the order that the
            // QueryHelper_CVConfigError template consumes them.
            final String excMsg = InternationalHelper.getInternationalString(
                    InternationalStringConstants.QueryHelper_CVConfigError, arrayUrl,
                    controllerUrl, arrayUrl, controllerUrl, arrayUrl, controllerUrl,
                    arrayUrl, arrayUrl, controllerUrl);
            throw new CfgException(excMsg);

        }


        // Stops at the first name match. An empty list yields false.
        for (ManagedArray ma : foundArrays) {
            if (ma.getName().equals(arrayName)) {
                foundArray = true;
                break;
            }
        }

        return foundArray;
    }

    /**
     * True only when at least one license remains; a count of zero or below gives false.
     */
    static boolean checkLicense() {
        int licensesRemaining = FactoryAccess.getInstance().getLicenseValidationFactory().getRemainingLicenses();
        if (licensesRemaining > 0) {
            return true;
        } else {
            return false;
        }
        
    }

    /**
     * Asks host factories in the order getHostFactories returns them and returns the first
     * non-null host. Returns null when no factory resolves the hostname. A
     * HostCommunicationException from any factory stops the search and propagates.
     */
    public static ManagedHost getManagedHost(String hostname, String username, String password) throws HostCommunicationException {
        for (HostFactory factory : FactoryAccess.getInstance().getHostFactories()) {
            ManagedHost man = factory.getManagedHost(hostname, username, password);
            if (man != null) {
                return man;
            }
        }
        return null;
    }

}
