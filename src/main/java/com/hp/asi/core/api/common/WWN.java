package com.hp.asi.core.api.common;

import com.hp.asi.core.api.array.enums.ArrayProtocol;

import java.io.Serializable;

/**
 * <p>Class representing a WWN, which may be either a FC device WWN or a
 * iSCSI IQN, EUI or NAA.  This class
 * provides a static parse function that handles all of the various
 * cases and returns an WWN instance.</p>
 *
 * <p>Values starting with <code>iqn</code> are iSCSI qualified names and are kept in lower case.</p>
 *
 * <p>Values starting with <code>eui</code> or <code>naa</code> are iSCSI identifiers; the part after the
 * four-character prefix is kept in upper case.</p>
 *
 * <p>All other values are treated as Fibre Channel WWNs.</p>
 *
 */
public final class WWN implements Comparable<WWN>, Serializable {

	private static final long serialVersionUID = 1L;
	private final String wwn;
    private final ArrayProtocol protocol;

    /**
     * <p>Returns an WWN instance corresponding to the specified arguments, which may be provide in the following forms:
     * <ul>
     * <li><i>FC</i> - as a hex string.</li>
     * <li><i>iSCSI</i> - as an IQN, EUI, or NAA formatted identifier.</li>
     * </ul>
     *
     * @param value           Either the FC or iSCSI IQN, EUI, or NAA reference.
     * @param array_protocol  The protocol to use for the result; if null, the protocol derived from the value is used.
     *
     * @return WWN instance corresponding to the specified arguments, or null if the value could not be parsed.
     *
     * @see #equals
     */
    public static WWN parse(final String value, final ArrayProtocol array_protocol) {
        if (array_protocol == null) {
            // No protocol given: use the one derived from the value.
            return parse(value);
        } else {
	        // Only the protocol is replaced. The string is still normalised by its prefix, so an
	        // IQN passed with FC stays lower case.
	        final WWN wwn = parse(value);

	        if (wwn != null) {
	            return new WWN(wwn.toString(), array_protocol);
	        } else {
	            return null;
	        }
    	}
    }

    /**
     * <p>Returns an WWN instance corresponding to the specified arguments, which may be provide in the following forms:
     * <ul>
     * <li><i>FC</i> - as a hex string.</li>
     * <li><i>iSCSI</i> - as an IQN, EUI, or NAA formatted identifier.</li>
     * </ul>
     *
     * @param value   The FC or iSCSI IQN, EUI, or NAA reference.
     *
     * @return WWN instance corresponding to the specified arguments, or null if the value is null or shorter than
     * 3 characters.
     */
    public static WWN parse(final String value) {
        // Null or fewer than three characters returns null instead of throwing.
        if ((value != null) && (value.length() >= 3)) {
        	
    		WWN parsed_value = null;
    		
            String wwn = null;
            ArrayProtocol array_protocol = null;

            // First attempt to determine whether or not this value represents an iqn, eui, or naa identifier.
            final String test_iqn = value.substring(0, 3).toLowerCase();

            // A bare eui or naa prefix has no identifier after it and cannot be parsed.
            if ((value.length() == 3) && (test_iqn.equals("eui") || test_iqn.equals("naa"))) {
                return null;
            }

            // Check for IQN
            if (test_iqn.equals("iqn")) {
                // The prefix test ignores case. IQNs are lower-cased as a whole.
                wwn = value.toLowerCase();
                array_protocol = ArrayProtocol.ISCSI;

            } else if (test_iqn.equals("eui")) {
                // substring(4) skips the prefix plus one separator of any kind, so "eui-00ab"
                // becomes "eui.00AB". The bare value "eui" returns null above.
                wwn = "eui." + value.substring(4).toUpperCase();
                array_protocol = ArrayProtocol.ISCSI;

            } else if (test_iqn.equals("naa")) {
                // Same rule as eui: any fourth character is replaced by "." and the rest is
                // upper-cased.
                wwn = "naa." + value.substring(4).toUpperCase();
                array_protocol = ArrayProtocol.ISCSI;

            } else {
                // Only values longer than 16 characters are stripped. For example, a 23-character
                // form like "AA:BB:CC:DD:EE:FF:00:11" becomes 16 hex digits, while shorter values
                // keep their separators.
                wwn = value.toUpperCase();

                // Values longer than 16 characters have all non-hex characters removed.
                if (wwn.length() > 16) {
                	wwn = wwn.replaceAll("[^0-9A-F]", "");
                }
                   
                array_protocol = ArrayProtocol.FC;
            }

	        parsed_value = new WWN(wwn, array_protocol);

            return parsed_value;
        } else {
	        return null;
        }
    }

    /**
     * This constructor is private, so instances come only from parse.
     */
    private WWN(final String reference, final ArrayProtocol protocol) {
        this.wwn = reference;
        this.protocol = protocol;
    }

    public ArrayProtocol getProtocol() {
        return this.protocol;
    }

    /**
     * <p>Compares this <code>WWN</code> object against the specified
     * object and returns true if WWN identifiers are the same.</p>
     *
     * @param object The other object of interest.
     *
     * @return True if WWN identifiers are the same, false otherwise.
     *
     * @see #hashCode
     */
    public boolean equals(final Object object) {
        if (object instanceof WWN) {
        	final WWN our_wwn = (WWN) object;

            // Equality, hashCode and ordering ignore protocol, so the same string parsed with FC
            // and with ISCSI compares equal.
            return this.wwn.equals(our_wwn.wwn);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return this.wwn.hashCode();
    }

    /**
     * <p>Returns the string representation of the WWN, which may be an IQN, EUI, or NAA identifier in iSCSI
     * format or a FC WWN.</p>
     *
     * <p>NOTE: IQNs are returned in lower case; all other values are returned in UPPER CASE.</p>
     *
     * @return String representation of this WWN instance.
     */
    public String toString() {
        return this.wwn;
    }
    
    /**
     * <p>Compares this <code>WWN</code> object against the specified
     * another object of the same type. This only considers
     * the <i>wwn</i> value for this comparison.</p>
     *
     * @param obj The other object of interest.
     *
     * @return 0, a positive, or a negative value whether this object is the same, greater than, or less than
     *         the parameter.
     */
	@Override
	public int compareTo( WWN obj ) {
		return wwn.compareTo( obj.wwn );
	}
}
