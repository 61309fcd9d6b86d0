package com.hp.asi.core.api.common;

/**
 * <p>Class representing a 32-character WWN.</p>
 *
 */
public class LUNWWN implements Comparable<LUNWWN> {

    private String lunwwn;

    /**
     * <p>Returns an LUNWWN instance corresponding to the specified argument, which must resolve to
     * 32 hexadecimal characters.
     * Any non-hex characters, such as "-" separators, are removed before the length is checked.
     *
     * @param wwn   The WWN in 32 character form.
     *
     * @return LUNWWN instance corresponding to the specified argument.
     *
     * @see #equals
     *
     * @throws IllegalArgumentException if the specified value does not resolve to 32 hexadecimal characters.
     */
    public static LUNWWN parse(final String wwn) throws IllegalArgumentException {
        // A null wwn throws NullPointerException on the next statement rather than
        // IllegalArgumentException.
        String resolved_wwn = null;

        // First, handle all incoming values in a case-insensitive manner by making them uppercase.
        resolved_wwn = wwn.toUpperCase()
                // Remove all non-hex elements from the wwn.  This allows it to come in multiple formats, all of which
                // resolve to a 32 character hex value.
                .replaceAll("[^0-9A-F]", "");

        // The length is counted after stripping, so a 36-character form with four "-" separators
        // resolves to 32 digits. Non-hex letters such as "G" are silently dropped rather than
        // rejected.
        if (resolved_wwn.length() != 32) {
            //TODO: translate
            final String exception_text = "Specified LUN WWN does not resolve to 32 hexadecimal characters.  " +
                            "Resolves to " + resolved_wwn;
            throw new IllegalArgumentException(exception_text);
        }

        // Construct the WWN instance.
        return new LUNWWN(resolved_wwn);
    }

    /**
     * This constructor is private, so only parse creates instances, and the stored value is always
     * 32 upper-case hex digits.
     */
    private LUNWWN(final String wwn) {
        this.lunwwn = wwn;
    }

    /**
     * <p>Returns the string representation of the LunWWN, which will be a 32 character hex string.</p>
     * 
     * <p>NOTE: The hex string is converted to UPPER CASE in the text returned.</p>
     *
     * @return String representation of this WWN instance.
     */
    public String toString() {
        return this.lunwwn;
    }

    /**
     * <p>Compares this <code>LUNWWN</code> object against the specified
     * object and returns true if WWN identifiers are the same.</p>
     *
     * @param object The other object of interest.
     *
     * @return True if WWN identifiers are the same, false otherwise.
     *
     * @see #hashCode
     */
    public boolean equals(final Object object) {
        if (object instanceof LUNWWN) {
            // Input case and separators were removed by parse, so differently written forms of the
            // same WWN are equal.
            return this.lunwwn.equals(((LUNWWN) object).lunwwn);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return this.lunwwn.hashCode();
    }
    
    /**
     * <p>Compares this <code>LUNWWN</code> object against the specified
     * another object of the same type. This only considers
     * the <i>lunwwn</i> value for this comparison.</p>
     *
     * @param lun_wwn The other object of interest.
     *
     * @return 0, a positive, or a negative value whether this object is the same, greater than, or less than
     *         the parameter.
     */
	@Override
	public int compareTo( LUNWWN lun_wwn ) {
		// Both strings are 32 upper-case hex digits, so string order matches the numeric order of
		// the values.
		return lunwwn.compareTo( lun_wwn.lunwwn );
	}
}
