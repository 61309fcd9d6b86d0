package com.hp.asi.core.api.repository;

/**
 * This interface represents a user exit as it is placed among the steps of a
 * job; RepositoryFactory.getUserExitType creates one.
 */

public interface RepositoryUserExitType extends RepositoryJobTypeStep {

}
