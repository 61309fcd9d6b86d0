package com.hp.asi.core.impl.query.common;

/**
 * The key constants into the Resource bundle for the query package.
 * 
 * @see InternationalHelper
 */
public class InternationalStringConstants {
	
	//========================================================================
	// Public Variables
	//========================================================================

	public static String BaseQuery_InconsistentEntityError =
	        "BaseQuery_InconsistentEntityError";
	
}
