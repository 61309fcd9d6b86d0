package com.hp.asi.core.api.common;

/** NotUniqueException is thrown whenever a
 *  name that must be unique is already in use.
 */
public class NotUniqueException extends Exception {

	private static final long serialVersionUID = 1L;
	//format of the message associated with this exception
	private static String Blah = InternationalHelper.getInternationalString(InternationalStringConstants.NotUniqueException_NotUniqueError);
	private String notUniqueString;
	public NotUniqueException( String notUniqueString ) {
		// Blah is used as a String.format pattern, so the looked-up text needs %s placeholders,
		// not MessageFormat's {0}.
		super( String.format(Blah, new Object[] {
			notUniqueString } ) );
		this.notUniqueString=notUniqueString;
	}
	public String getNotUniqueString() {
		return notUniqueString;
	}
}
