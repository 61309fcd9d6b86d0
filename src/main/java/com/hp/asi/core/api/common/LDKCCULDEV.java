package com.hp.asi.core.api.common;

/**
 * <p>Class representing the <i>LDKC:CU:LDEV</i> (for 20K/24K or later) or
 * <i>CU:LDEV</i> (for 10K/12K or earlier) that identifies a LUN.</p>
 *
 */
public class LDKCCULDEV implements Comparable<LDKCCULDEV> {

    private String ldkcCULDEV;

    /**
     * <p>Returns an LDKCCULDEV instance corresponding to the specified value, which must in one of the following forms:
     * <ul>
     * <li><i>LDKC:CU:LDEV</i> - in hexadecimal for a 20K/24K or later.</li>
     * <li><i>CU:LDEV</i> - in hexadecimal for a 10K/12K or earlier.</li>
     * </ul>
     *
     * @param input The string representing the ldkc:cu:ldev or cu:dev.
     *
     * @return LDKCCULDEV instance corresponding to the specified input string.
     *
     * @see #equals
     *
     * @throws IllegalArgumentException if the specified input string represents a not a valid LDKCCULDEV identifier.
     */
    public static LDKCCULDEV parse(final String input) throws IllegalArgumentException {
        // The input is lower-cased before splitting, so values that differ only in case parse to
        // equal instances. A null input throws NullPointerException here.
        final String[] input_elements = input.toLowerCase().split(":");

        // Only the number of fields is checked, not whether they are hex. split drops trailing
        // empty fields, so "a:b:" parses as two fields.
        if ((input_elements.length != 2) && (input_elements.length != 3)) {
            //TODO: translate
            final String exception_text = "Specified value does not appear to be a LDKC:CU:LDEV (for a 20K/24K or later) or " +
                            "CU:LDEV (for a 10K/12K or earlier).  Specified value was" + input;
            throw new IllegalArgumentException(exception_text);
        }

        // Initial capacity allows two characters per field plus one separator between fields. For
        // example, three fields give 6 + 2 = 8.
        final StringBuffer ldkcculdev_buffer = new StringBuffer((input_elements.length*2) + (input_elements.length-1));

        for(int i=0; i<input_elements.length; i++) {
            if (i > 0) {
                // Separate the fields with a ":" separator.
                ldkcculdev_buffer.append(":");
            }

            // Pad the digit with a leading 0 if necessary.
            if (input_elements[i].length() < 2) {
                // One-character fields gain a leading zero, so "0:5:a" becomes "00:05:0a". An
                // empty field becomes "0", and longer fields are kept as given.
                ldkcculdev_buffer.append("0");
            }

            // Append the field to the ldkcculdev_buffer.
            ldkcculdev_buffer.append(input_elements[i]);
        }

        // Construct a LDKCCULDEV instance based on what was just built.
        return new LDKCCULDEV(ldkcculdev_buffer.toString());
    }

    /**
     * This constructor is private, so instances come only from parse and always hold the padded,
     * lower-case form.
     */
    private LDKCCULDEV(final String ldkcculdev) {
        this.ldkcCULDEV = ldkcculdev;
    }

    /**
     * <p>Returns the string representation of the ldkc:cu:ldev or cu:dev identifier.  Single-digit fields are
     * left-padded with a zero.</p>
     *
     * <p>The hex string is converted to lower case in the text returned.</p>
     *
     * @return String representing the ldkc:cu:ldev or cu:dev value.
     */
    public String toString() {
        return this.ldkcCULDEV;
    }

    /**
     * <p>Compares this <code>LDKCCULDEV</code> object against the specified
     * object and returns true if LDKCCULDEV identifiers are the same.</p>
     *
     * @param object The other object of interest.
     *
     * @return True if LDKCCULDEV identifiers are the same, false otherwise.
     *
     * @see #hashCode
     */
    public boolean equals(final Object object) {
        if (object instanceof LDKCCULDEV) {
            // Equality uses the normalised string, so parse("A:B") equals parse("0a:0b").
            return this.ldkcCULDEV.equals(((LDKCCULDEV) object).ldkcCULDEV);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return this.ldkcCULDEV.hashCode();
    }
    
    /**
     * <p>Compares this <code>LDKCCULDEV</code> object against the specified
     * another object of the same type. This only considers
     * the <i>ldkcCULDEV</i> value for this comparison.</p>
     *
     * @param ldkcCuldev The other object of interest.
     *
     * @return 0, a positive, or a negative value whether this object is the same, greater than, or less than
     *         the parameter.
     */
	@Override
	public int compareTo(LDKCCULDEV ldkcCuldev) {
		// This is plain string order. It matches numeric order only while every field is at most
		// two characters, because padding makes only those widths equal.
		return this.ldkcCULDEV.compareTo( ldkcCuldev.ldkcCULDEV );
	}
}
