/*
 * Reports licensing for a setup where no license is needed: validity is always true, remaining
 * licenses and the license count are Integer.MAX_VALUE, and the type is UNLIMITED. getInstance
 * lazily creates the shared instance and, on every call, refreshes the static repository factory
 * that getConfiguredArrayCount reads, so that method relies on getInstance having run first.
 */
package com.hp.asi.core.impl.license.none;

import com.hp.asi.core.api.array.LicenseValidationException;
import com.hp.asi.core.api.array.enums.ArrayLicenseType;
import com.hp.asi.core.api.license.LicenseInfoObject;
import com.hp.asi.core.api.license.LicenseValidationFactory;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.impl.operational.FactoryAccess;

public class LicenseValidationFactoryImpl implements LicenseValidationFactory {

	private static LicenseValidationFactoryImpl singleton=null;
	private static RepositoryFactory rf=null;

	private static final String LICENSE_DESCRIPTION = "No license required";

	/**
	 * Synchronized so that concurrent first calls create only one instance; the repository factory
	 * is fetched again even when the instance already exists.
	 */
	public static final synchronized LicenseValidationFactory getInstance(){

		if(singleton==null){
			singleton=new LicenseValidationFactoryImpl();
		}
		rf=FactoryAccess.getInstance().getRepositoryFactory();
		return singleton;
	}

	public int getConfiguredArrayCount(){

		return this.rf.getArrayCount();
	}


	public int getRemainingLicenses(){
		//always free
		return Integer.MAX_VALUE ;
	}

	/**
	 * Builds a new info object on each call with a null expiry date, so callers must handle a
	 * missing expiry.
	 */
	public LicenseInfoObject getValidLicenseCount() throws LicenseValidationException{
		int maxCount = Integer.MAX_VALUE;
		ArrayLicenseType type =  ArrayLicenseType.UNLIMITED;

		return new LicenseInfoObjectImpl(type, null, maxCount, LICENSE_DESCRIPTION);
	}


	public boolean isValid(){
		return true;
	}


	public String getLicenseDescription() {
		return LICENSE_DESCRIPTION;
	}

}
