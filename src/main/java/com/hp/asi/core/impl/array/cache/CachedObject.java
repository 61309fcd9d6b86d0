package com.hp.asi.core.impl.array.cache;

/**
 * Operations for objects whose cache can be cleared, read or replaced.
 */
interface CachedObject {

	/**
	 * Clears any possible cache of objects
	 */
	void clearCache();

	void getCache();
	
	void replaceCache();
}
