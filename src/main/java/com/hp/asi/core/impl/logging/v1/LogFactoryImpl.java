package com.hp.asi.core.impl.logging.v1;

import com.hp.asi.core.api.logging.LogFactory;

/**
 * Implementation of the LogFactory methods for the line based log. There is only one instance of this class
 * and LogImpl, which are created on the first call to getInstance.
 * 
 * @see LogFactory
 */
public class LogFactoryImpl implements LogFactory 
{
	static private LogFactoryImpl singleton = null;
	static private LogImpl log = null;

	/**
	 * Obtain the factory instance, creating it and the LogImpl instance on first use.
	 * @return The instance of the factory.
	 */
	synchronized static public LogFactoryImpl getInstance() {
		if( singleton == null ) {
			singleton = new LogFactoryImpl();
			log = new LogImpl();
		}
		return singleton;
	}

	/**
	 * Constructor is private to obtain SINGLETON
	 */
	private LogFactoryImpl() {
	}

	/**
	 * Returns the instance of the LogImpl class
	 * @return The instance of LogImpl
	 */
	public LogImpl getLog() {
		return log;
	}
}
