/*
 * Holds one storage path from a host port to an array port for a disk: WWNs, names, port speeds
 * and statuses, modes, LUN number and path flags. All are strings except the array type, which is
 * an ArrayType enum. Fields are set one by one through setters and read through the PathView
 * getters. A path's identity is the triple of array port WWN, host port WWN and LUN number. equals
 * compares exactly those three and hashCode is built from the same three, and unlike the other
 * view classes hashCode does not throw on unset fields.
 */
package com.hp.asi.core.impl.vmmgmtdata;

import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.vmmgmtdata.PathView;

public class PathViewImpl implements PathView {

    private static final long serialVersionUID = 5000L;
    private String diskID;
    private String arrayName;
    private String hostName;
    private String hostID;
    private String hostPortWWN;
    private String arrayPortWWN;
    private ArrayType arrayType;
    private String arrayControllerName;
    private String arrayPortName;
    private String hostgroupName;
    private String accessMode;
    private String arrayPortSpeed;
    private String arrayPortOpStatus;
    private String arrayPortConnectionStatus;
    private String hostPortSpeed;
    private String hostMode;
    /**
     * Both path flags are strings, not booleans, and getPreferredPath and getActivePath return
     * them unchanged.
     */
    private String isPreferredPath;
    private String isActivePath;
    /**
     * Kept as a string and compared as text, so LUN "3" and LUN "03" count as different paths in
     * equals.
     */
    private String lunNumber;
    private String pathID;

    @Override
    public String getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(String accessMode) {
        this.accessMode = accessMode;
    }

    @Override
    public String getActivePath() {
        return isActivePath;
    }

    public void setActivePath(String isActivePath) {
        this.isActivePath = isActivePath;
    }

    @Override
    public String getArrayControllerName() {
        return arrayControllerName;
    }

    public void setArrayControllerName(String arrayControllerName) {
        this.arrayControllerName = arrayControllerName;
    }

    @Override
    public String getArrayName() {
        return arrayName;
    }

    public void setArrayName(String arrayName) {
        this.arrayName = arrayName;
    }

    @Override
    public String getArrayPortConnectionStatus() {
        return arrayPortConnectionStatus;
    }

    public void setArrayPortConnectionStatus(String arrayPortConnectionStatus) {
        this.arrayPortConnectionStatus = arrayPortConnectionStatus;
    }

    @Override
    public String getArrayPortName() {
        return arrayPortName;
    }

    public void setArrayPortName(String arrayPortName) {
        this.arrayPortName = arrayPortName;
    }

    @Override
    public String getArrayPortOpStatus() {
        return arrayPortOpStatus;
    }

    public void setArrayPortOpStatus(String arrayPortOpStatus) {
        this.arrayPortOpStatus = arrayPortOpStatus;
    }

    @Override
    public String getArrayPortSpeed() {
        return arrayPortSpeed;
    }

    public void setArrayPortSpeed(String arrayPortSpeed) {
        this.arrayPortSpeed = arrayPortSpeed;
    }

    @Override
    public String getArrayPortWWN() {
        return arrayPortWWN;
    }

    public void setArrayPortWWN(String arrayPortWWN) {
        this.arrayPortWWN = arrayPortWWN;
    }

    @Override
    public ArrayType getArrayType() {
        return arrayType;
    }

    public void setArrayType(ArrayType arrayType) {
        this.arrayType = arrayType;
    }

    @Override
    public String getDiskID() {
        return diskID;
    }

    public void setDiskID(String diskID) {
        this.diskID = diskID;
    }

    @Override
    public String getHostGroupName() {
        return hostgroupName;
    }

    public void setHostGroupName(String hostGroupName) {
        this.hostgroupName = hostGroupName;
    }

    @Override
    public String getHostMode() {
        return hostMode;
    }

    public void setHostMode(String hostMode) {
        this.hostMode = hostMode;
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public String getHostID() {
        return hostID;
    }

    public void setHostID(String hostID) {
        this.hostID = hostID;
    }

    @Override
    public String getHostPortSpeed() {
        return hostPortSpeed;
    }

    public void setHostPortSpeed(String hostPortSpeed) {
        this.hostPortSpeed = hostPortSpeed;
    }

    @Override
    public String getHostPortWWN() {
        return hostPortWWN;
    }

    public void setHostPortWWN(String hostPortWWN) {
        this.hostPortWWN = hostPortWWN;
    }

    @Override
    public String getLunNumber() {
        return lunNumber;
    }

    public void setLunNumber(String lunNumber) {
        this.lunNumber = lunNumber;
    }

    @Override
    public String getPathID() {
        return pathID;
    }

    public void setPathID(String paid) {
        this.pathID = paid;
    }

    @Override
    public String getPreferredPath() {
        return isPreferredPath;
    }

    public void setPreferredPath(String isPreferredPath) {
        this.isPreferredPath = isPreferredPath;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof PathViewImpl) {
            PathViewImpl esxDet = (PathViewImpl) obj;

            // Each of the three key fields must be set on both sides. A null on either side
            // returns false at once, before any string comparison, so the equals calls below are
            // never made on null.
            if (this.arrayPortWWN == null || esxDet.arrayPortWWN == null) {
                return false;
            }

            if (this.lunNumber == null || esxDet.lunNumber == null) {
                return false;
            }

            if (this.hostPortWWN == null || esxDet.hostPortWWN == null) {
                return false;
            }

            // All three key fields must match. Paths that differ only in names, speeds, statuses,
            // modes or disk id still compare equal.
            if (this.arrayPortWWN.equals(esxDet.arrayPortWWN)
                    && this.lunNumber.equals(esxDet.lunNumber)
                    && this.hostPortWWN.equals(esxDet.hostPortWWN)) {
                result = true;
            }

        }
        return result;
    }

    @Override
    public int hashCode() {
        // Joins the three key fields with underscores: array port WWN "A", host port WWN "H" and
        // LUN "3" give "A_H_3". A null field joins as the text "null", so this never throws.
        // Different triples can give the same string, such as "A_","B","3" and "A","_B","3", which
        // both give "A__B_3", but equals still tells them apart.
        return (this.arrayPortWWN + "_" + this.hostPortWWN + "_" + this.lunNumber).hashCode();
    }
}
