/*
 * Answers configuration queries about a virtualization inventory, behind a session check. Each
 * public method first validates the session key with the shared Authentication, then walks from
 * the shared VFactory to the requested vCenter, host, datastore, guest, cluster or disk object.
 * The three getAll methods copy the children of a guest, datastore or physical disk into a local
 * list and convert each one through a builder. The attribute methods return the object's own
 * attribute map, and a null or empty request is widened to every supported attribute. Connection
 * failures, runtime exceptions and errors are all logged with English text and rethrown as
 * CfgException, whose message is localized text plus a space and the cause's message.
 */
package com.hp.asi.core.impl.config.rmibased;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.si.vm.CfgVPresentation;
import com.hp.asi.core.api.config.si.vm.CfgVRawDisk;
import com.hp.asi.core.api.config.si.vm.CfgVVirtualDisk;
import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VCluster;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VHostBusAdapter;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.VRawDisk;
import com.hp.asi.core.api.vm.VVirtualDisk;
import com.hp.asi.core.api.vm.attributes.VCenterAttribute;
import com.hp.asi.core.api.vm.attributes.VClusterAttribute;
import com.hp.asi.core.api.vm.attributes.VDatacenterAttribute;
import com.hp.asi.core.api.vm.attributes.VDatastoreAttribute;
import com.hp.asi.core.api.vm.attributes.VGuestAttribute;
import com.hp.asi.core.api.vm.attributes.VHostAttribute;
import com.hp.asi.core.api.vm.attributes.VHostBusAdapterAttribute;
import com.hp.asi.core.api.vm.attributes.VPhysicalDiskAttribute;
import com.hp.asi.core.api.vm.attributes.VPresentationAttribute;
import com.hp.asi.core.api.vm.attributes.VRawDiskAttribute;
import com.hp.asi.core.api.vm.attributes.VVirtualDiskAttribute;
import com.hp.asi.core.util.LoggingHelper;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Configuration factory implementation. Retrieves raw disks, virtual disks
 * and presentations, and looks up attributes for the vCenter, datacenter,
 * host, datastore, guest, cluster, and disk objects. Each public method
 * validates the session first.
 */
public class CfgFactoryImpl implements CfgFactory {

    /**
     * Factory that every inventory lookup starts from. Because it is static, one instance serves
     * all CfgFactoryImpl objects and all concurrent callers.
     */
    private static VFactory vf = null;
    /**
     * Token validator consulted at the top of every public method, where a null return from
     * validateToken rejects the session. Each method dereferences it before doing anything else,
     * so it must hold an instance before the first call. Being protected, subclasses and classes
     * in this package can reach it.
     */
    protected static Authentication af = null;

    /**
     * Returns one configuration entry per raw disk of the named guest, in the order the guest
     * reports them; a guest with no raw disks yields an empty list. The session check runs before
     * any message is built or any lookup is made.
     */
    @Override
    public List<CfgVRawDisk> getAllRawDisks(String sessionKey, String vCenterName, 
            String vGuestName) throws NotAuthenticatedException, RemoteException, CfgException {
        // A rejected session is reported as NotAuthenticatedException, not CfgException. The check
        // sits outside the try, so it is neither logged nor wrapped.
        if (af.validateToken(sessionKey) == null) 
            throw new NotAuthenticatedException (getInternationalizedSessionKeyErrorString());
        
        List<CfgVRawDisk> cfgDiskList = new ArrayList<CfgVRawDisk>();
        // Staging list filled from the guest before conversion. Lookup failures are handled by the
        // inner catch, and conversion failures by the outer ones.
        List<VRawDisk> vDiskList = new ArrayList<VRawDisk>();
        // English text used only for the log; the caller sees the localized message built on the
        // next line.
        String logError = "Error occured while retrieving raw disks from VM" + vGuestName + " in VCenter" + vCenterName + " and VM " + vGuestName;
        // Localized message that takes the guest name first and the vCenter name second. Every
        // failure path appends a space and the cause's message to it.
        String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RawDiskRetrievalError, new Object[]{vGuestName, vCenterName});
        try {
            try {
                // Connection failures while locating the guest or reading its raw disks go to the
                // inner catch. Any other runtime fault here falls to the outer catches, including
                // a NullPointerException if the lookup yields null.
                VGuest guest = vf.getVGuest(vCenterName, vGuestName);
                vDiskList.addAll(guest.getRawDisks()); 
            } catch (VConnectionFailureException e) {
                LoggingHelper.logException(logError, e);
                // For example, if the cause's message is "timeout", the caller sees the localized
                // text, one space, then "timeout".
                throw new CfgException(errorMessage + " " + e.getMessage());
            }
            
            Iterator<VRawDisk> disksIterator = vDiskList.iterator();
            while(disksIterator.hasNext()) {
                VRawDisk disk = disksIterator.next();
                // Conversion runs inside the outer try. A runtime fault in the builder for any one
                // disk ends the whole call with CfgException, and the entries already built are
                // discarded rather than returned.
                CfgVRawDisk cfgDisk = makeCfgRawDisk(disk, vGuestName, vCenterName);
                cfgDiskList.add(cfgDisk);
            }                
        } catch (RuntimeException e) {
            // Any runtime exception in the body, from the lookup or from conversion, is logged
            // with the full exception. It then reaches the caller as a CfgException, so callers
            // handle one failure type.
            LoggingHelper.logException(logError, e);
            throw new CfgException(errorMessage + " " + e.getMessage());
        } catch (Error e) {
            // Errors are caught as well and logged through logError instead of logException. They
            // then surface as CfgException like every other failure, instead of propagating as the
            // original Error.
            LoggingHelper.logError(logError, e);
            throw new CfgException(errorMessage + " " + e.getMessage());
        }
        // A fresh ArrayList is built on every call, so the caller owns the returned list.
        return cfgDiskList;
    }
    
    /**
     * Follows the same scheme as the raw-disk listing, but the source is every virtual disk on the
     * named datastore. The datastore and vCenter names go to the builder, and a datastore without
     * virtual disks yields an empty list.
     */
    @Override
    public List<CfgVVirtualDisk> getAllVirtualDisks(String sessionKey, String vCenterName, 
            String datastoreName) throws NotAuthenticatedException, RemoteException, CfgException {
        if (af.validateToken(sessionKey) == null) 
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        
        List<CfgVVirtualDisk> cfgDiskList = new ArrayList<CfgVVirtualDisk>();
        List<VVirtualDisk> vDiskList = new ArrayList<VVirtualDisk>();
        String logError = "Error occured while retrieving virtual disks from VCenter " + vCenterName + " and Datastore " + datastoreName;
        // The placeholders here are ordered vCenter then datastore, the reverse of the
        // guest-then-vCenter order in the raw-disk message.
        String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_VirtualDiskRetrievalError, new Object[]{vCenterName, datastoreName});
        try {
            try {
                // The datastore lookup and the read of its disks are both in the inner try, so a
                // connection failure at either step gives the same message.
                VDatastore vdstore = vf.getVDatastore(vCenterName, datastoreName);
                vDiskList.addAll(vdstore.getVirtualDisks());
            } catch (VConnectionFailureException e) {
                LoggingHelper.logException(logError, e);
                throw new CfgException(errorMessage + " " + e.getMessage());
            }
            
            Iterator<VVirtualDisk> disksIterator = vDiskList.iterator();
            while(disksIterator.hasNext()) {
                VVirtualDisk disk = disksIterator.next();
                // A runtime failure while converting any one disk ends the call with CfgException,
                // and the disks already converted are lost.
                CfgVVirtualDisk cfgDisk = makeCfgVirtualDisk(disk, datastoreName, vCenterName);
                cfgDiskList.add(cfgDisk);                
            }                
        } catch (RuntimeException e) {
            // Logs under the datastore text and wraps with the localized datastore message, as the
            // raw-disk method does.
            LoggingHelper.logException(logError, e);
            throw new CfgException(errorMessage + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(logError, e);
            throw new CfgException(errorMessage + " " + e.getMessage());
        }
        return cfgDiskList;
    }
    
    /**
     * Lists the presentations of one physical disk, reached through the host and then the disk
     * name. The results keep the disk's order, and a disk with no presentations gives an empty
     * list.
     */
    @Override
    public List<CfgVPresentation> getAllPresentations(String sessionKey, String vCenterName, 
            String hostName, String physicalDiskName) throws NotAuthenticatedException, RemoteException, CfgException {
        if (af.validateToken(sessionKey) == null) 
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        
        List<CfgVPresentation> cfgPresentationList = new ArrayList<CfgVPresentation>();
        List<VPresentation> vPresentationList = new ArrayList<VPresentation>();
        String logError = "Error occured while retrieving presentations for physical disk " + physicalDiskName + " from VCenter " + vCenterName + " and Host " + hostName;
        // This message takes the disk, vCenter and host, in that order.
        String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CannotFindPhyDiskPresentationError, new Object[]{physicalDiskName, vCenterName, hostName});
        try {
            try {
                VHost vhost = vf.getVHost(vCenterName, hostName);
                // If the host has no disk of that name and this call yields null, the next line
                // raises NullPointerException. The RuntimeException handler turns that into
                // CfgException with this same message.
                VPhysicalDisk vPhyDisk = vhost.getPhysicalDisk(physicalDiskName);
                vPresentationList.addAll(vPhyDisk.getPresentations());
            } catch (VConnectionFailureException e) {
                LoggingHelper.logException(logError, e);
                throw new CfgException(errorMessage + " " + e.getMessage());
            }
            
            Iterator<VPresentation> presentationsIterator = vPresentationList.iterator();
            while(presentationsIterator.hasNext()) {
                VPresentation presentation = presentationsIterator.next();
                // The host name, not the physical disk name, is passed to the builder with each
                // presentation.
                CfgVPresentation cfgPresentation = makeCfgPresentation(presentation, hostName, vCenterName);
                cfgPresentationList.add(cfgPresentation);                
            }                
        } catch (RuntimeException e) {
            LoggingHelper.logException(logError, e);
            throw new CfgException(errorMessage + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(logError, e);
            throw new CfgException(errorMessage + " " + e.getMessage());
        }
        return cfgPresentationList;
    }

    /**
     * Maps each requested vCenter attribute to its values. A list is kept per key because one
     * attribute can carry several strings.
     */
    @Override
    public Map<VCenterAttribute, List<String>> getVCenterAttributes(
            String sessionKey, String vCenterName,
            List<VCenterAttribute> requestedAttributes) throws CfgException,
            NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of vCenter "
                + vCenterName + ".";
        String internationalErrorMsg = InternationalHelper.getInternationalString(
                InternationalStringConstants.CfgFactoryImpl_CannotFindVCenterError,
                new Object[] { vCenterName });
        // This lookup runs before the try, so a runtime failure inside it is neither logged nor
        // wrapped here. Only a null result is turned into CfgException.
        VCenter vcenter = getVCenter(vCenterName);
        
        // A missing vCenter is reported without logging, unlike the failures caught below.
        if (vcenter == null)
            throw new CfgException (internationalErrorMsg);
        try {
            // Null and empty both mean all attributes. For example, an empty list returns an entry
            // for every attribute the vCenter reports as supported. Only the local parameter is
            // reassigned, so the caller's list is left as it was.
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vcenter.getSupportedAttributes();
            }
            // The map comes straight from the vCenter object, with no copying or filtering here.
            return vcenter.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            // This branch joins the localized text and the cause's message without a separating
            // space, unlike the other handlers.
            throw new CfgException(internationalErrorMsg + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Datacenter attributes are reached through the vCenter object, not directly through the
     * factory. An unknown vCenter is therefore reported before the datacenter is looked up.
     */
    @Override
    public Map<VDatacenterAttribute, List<String>> getVDataCenterAttributes(
            String sessionKey, String vCenterName, String vDCName,
            List<VDatacenterAttribute> requestedAttributes)
            throws CfgException, NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of DataCenter "
                + vDCName + " on VCenter " + vCenterName;
        // Placeholders are the datacenter name then the vCenter name. This message is used only
        // once the vCenter has been found.
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindDatacenterAttributesError,
                        new Object[] { vDCName, vCenterName });

        VCenter vc = getVCenter(vCenterName);
        // An unknown vCenter gets the vCenter-not-found message, not the datacenter message, and
        // it is thrown before the try, so it is not logged.
        if (vc == null) {
            String vcenterErrorMsg = InternationalHelper
                    .getInternationalString(
                            InternationalStringConstants.CfgFactoryImpl_CannotFindVCenterError,
                            new Object[] { vCenterName });
            throw new CfgException(vcenterErrorMsg);
        }
        
        try {
            // If the datacenter name is unknown and this yields null, the first call on the result
            // raises NullPointerException. That exception is wrapped into CfgException with the
            // datacenter message.
            VDatacenter vdc = vc.getDatacenter(vDCName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vdc.getSupportedAttributes();
            }
            return vdc.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Unlike the vCenter and datacenter methods, the host is fetched through the factory inside
     * the try. Lookup failures of every kind therefore end up as CfgException with the host
     * message.
     */
    @Override
    public Map<VHostAttribute, List<String>> getVMHostAttributes(
            String sessionKey, String vCenterName, String vmHostName,
            List<VHostAttribute> requestedAttributes) throws CfgException,
            NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of VMHost "
                + vmHostName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindVMHostAttributesError,
                        new Object[] { vmHostName, vCenterName });
        try {
            // A host that cannot be reached raises VConnectionFailureException, which is logged
            // and wrapped by the first handler.
            VHost vhost = vf.getVHost(vCenterName, vmHostName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vhost.getSupportedAttributes();
            }
            // The host object builds the map; this method only chooses which attributes are
            // requested.
            return vhost.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Looks up a host bus adapter by initiator name on the named host and returns its attributes,
     * with the same widening rule and failure scheme as the other attribute methods.
     */
    @Override
    public Map<VHostBusAdapterAttribute, List<String>> getVHostBusAdapterAttributes(
            String sessionKey, String vCenterName, String hostName,
            String iscsiInitiatorName,
            List<VHostBusAdapterAttribute> requestedAttributes)
            throws NotAuthenticatedException, RemoteException, CfgException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of IScsiInitiator"
                + " on host " + hostName + " on VCenter " + vCenterName;
        // The generic message names only the host and vCenter; the initiator name appears only in
        // the not-found message below.
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindIScsiInitiatorAttributesError,
                        new Object[] { hostName, vCenterName });

        try {
            VHost vhost = vf.getVHost(vCenterName, hostName);
            VHostBusAdapter vhbAdapter = vhost
                    .getHostBusAdapter(iscsiInitiatorName);
            // Here the child lookup is checked for null explicitly. The resulting message names
            // the initiator, host and vCenter, in that order.
            if (vhbAdapter == null) {
                String simpleErrorMsg = InternationalHelper
                        .getInternationalString(
                                InternationalStringConstants.CfgFactoryImpl_CannotFindIScsiInitiatorError,
                                new Object[] { iscsiInitiatorName, hostName,
                                        vCenterName });
                throw new CfgException(simpleErrorMsg);
            }
            // The check runs only after the adapter is known to exist, so asking for supported
            // attributes cannot dereference null.
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vhbAdapter.getSupportedAttributes();
            }
            return vhbAdapter.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Datastore attributes are fetched through the factory, with the same session check, widening
     * rule and failure handling as the host method.
     */
    @Override
    public Map<VDatastoreAttribute, List<String>> getVDataStoreAttributes(
            String sessionKey, String vCenterName, String dataStoreName,
            List<VDatastoreAttribute> requestedAttributes) throws CfgException,
            NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of DataStore "
                + dataStoreName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindDSAttributeError,
                        new Object[] { dataStoreName, vCenterName });
        try {
            // An unknown datastore that yields null leads to NullPointerException on first use,
            // which becomes CfgException with the datastore message.
            VDatastore vdstore = vf.getVDatastore(vCenterName, dataStoreName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vdstore.getSupportedAttributes();
            }
            return vdstore.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Guest attributes, looked up by vCenter and guest name through the factory, with the same
     * pattern as the datastore method.
     */
    @Override
    public Map<VGuestAttribute, List<String>> getVGuestAttributes(
            String sessionKey, String vCenterName, String vGuestName,
            List<VGuestAttribute> requestedAttributes) throws CfgException,
            NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of VGuest "
                + vGuestName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindVGuestAttributeError,
                        new Object[] { vGuestName, vCenterName });
        try {
            // Every failure after this lookup, including one inside getAttributes, is reported
            // with the guest message.
            VGuest vguest = vf.getVGuest(vCenterName, vGuestName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vguest.getSupportedAttributes();
            }
            return vguest.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Cluster attributes, and the only method here that calls getVCluster. A null or empty request
     * again means all supported attributes.
     */
    @Override
    public Map<VClusterAttribute, List<String>> getVClusterAttributes(
            String sessionKey, String vCenterName, String vClusterName,
            List<VClusterAttribute> requestedAttributes) throws CfgException,
            NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of cluster "
                + vClusterName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindClusterAttributeError,
                        new Object[] { vClusterName, vCenterName });
        try {
            // A cluster that is missing or unreachable surfaces as CfgException with the cluster
            // message, after logging.
            VCluster vcluster = vf.getVCluster(vCenterName, vClusterName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vcluster.getSupportedAttributes();
            }
            return vcluster.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Physical disk attributes, reached through the host. The host name is used for the lookup but
     * does not appear in either message.
     */
    @Override
    public Map<VPhysicalDiskAttribute, List<String>> getVPhysicalDiskAttributes(
            String sessionKey, String vCenterName, String hostName,
            String pDiskName,
            List<VPhysicalDiskAttribute> requestedAttributes)
            throws CfgException, NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of physical disk "
                + pDiskName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindPhysicalDiskAttributeError,
                        new Object[] { pDiskName, vCenterName });
        try {

            VHost vhost = vf.getVHost(vCenterName, hostName);
            // If this yields null, the next dereference throws NullPointerException, which is
            // wrapped with the physical disk message.
            VPhysicalDisk vPhysicalDisk = vhost.getPhysicalDisk(pDiskName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vPhysicalDisk.getSupportedAttributes();
            }
            return vPhysicalDisk.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Virtual disk attributes, reached through the datastore. The messages name the disk and
     * vCenter but not the datastore.
     */
    @Override
    public Map<VVirtualDiskAttribute, List<String>> getVVirtualDiskAttributes(
            String sessionKey, String vCenterName, String dataStoreName,
            String vDiskName,
            List<VVirtualDiskAttribute> requestedAttributes)
            throws CfgException, NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of virtual disk "
                + vDiskName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindVDiskAttributeError,
                        new Object[] { vDiskName, vCenterName });
        try {

            VDatastore vdstore = vf.getVDatastore(vCenterName, dataStoreName);

            // The disk is resolved by name on the datastore. A null result fails on first use and
            // is reported through the runtime handler.
            VVirtualDisk vvDisk = vdstore.getVirtualDisk(vDiskName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vvDisk.getSupportedAttributes();
            }
            return vvDisk.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Raw disk attributes, reached through the guest that owns the disk. The messages name the raw
     * disk and vCenter only.
     */
    @Override
    public Map<VRawDiskAttribute, List<String>> getVRawDiskAttributes(
            String sessionKey, String vCenterName, String vGuestName,
            String vRawDiskName,
            List<VRawDiskAttribute> requestedAttributes) throws CfgException,
            NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of raw disk "
                + vRawDiskName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindDiskAttributeError,
                        new Object[] { vRawDiskName, vCenterName });
        try {

            VGuest vguest = vf.getVGuest(vCenterName, vGuestName);

            // The raw disk is resolved on the guest by name. It must exist for the widening step
            // and the attribute read that follow.
            VRawDisk vvDisk = vguest.getRawDisk(vRawDiskName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vvDisk.getSupportedAttributes();
            }
            return vvDisk.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Presentation attributes, reached through a three-step chain of host, physical disk and
     * presentation. A null at any step raises NullPointerException, which becomes CfgException
     * carrying the presentation message.
     */
    @Override
    public Map<VPresentationAttribute, List<String>> getVPresentationAttributes(
            String sessionKey, String vCenterName, String vHost,
            String pDiskName, String vPresentationName,
            List<VPresentationAttribute> requestedAttributes)
            throws NotAuthenticatedException, RemoteException, CfgException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of presentation "
                + vPresentationName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindPresentationAttributeError,
                        new Object[] { vPresentationName, vCenterName });
        try {

            VHost vhost = vf.getVHost(vCenterName, vHost);
            VPhysicalDisk physicalDisk = vhost.getPhysicalDisk(pDiskName);

            // The presentation is looked up on the physical disk, so the same presentation name
            // under a different disk resolves separately.
            VPresentation vPresentation = physicalDisk
                    .getPresentation(vPresentationName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vPresentation.getSupportedAttributes();
            }
            // As in the other attribute methods, the result is the presentation's own map for the
            // chosen attributes, returned unchanged.
            return vPresentation.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

}
