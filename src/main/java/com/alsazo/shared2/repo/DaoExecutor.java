/*
 * Abstract base for the strategies that carry out one proxied DAO call. DaoHandler picks a
 * subclass for each method and calls execute, and subclasses reach back to the handler through
 * daoHandler. It also derives capitalized suffixes and lengths of the id, version and entryTime
 * property names.
 */
package com.alsazo.shared2.repo;

import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;

abstract class DaoExecutor {

	protected static final String DOMAIN_ID 			= "id";
	/**
	 * Capitalizes the first letter, so "id" gives "Id"; the version and entryTime pairs follow the
	 * same rule.
	 */
	protected static final String SUFFIX_DOMAIN_ID 		= new StringBuilder(DOMAIN_ID.substring(0, 1).toUpperCase()).append(DOMAIN_ID.substring(1)).toString();
	protected static final int LENGTH_DOMAIN_ID			= DOMAIN_ID.length();
	
	protected static final String DOMAIN_VERSION 		= "version";
	protected static final String SUFFIX_DOMAIN_VERSION = new StringBuilder(DOMAIN_VERSION.substring(0, 1).toUpperCase()).append(DOMAIN_VERSION.substring(1)).toString();
	protected static final int LENGTH_DOMAIN_VERSION	= DOMAIN_VERSION.length();
	
	protected static final String DOMAIN_ENTRY 			= "entryTime";
	protected static final String SUFFIX_DOMAIN_ENTRY 	= new StringBuilder(DOMAIN_ENTRY.substring(0, 1).toUpperCase()).append(DOMAIN_ENTRY.substring(1)).toString();
	protected static final int LENGTH_DOMAIN_ENTRY		= DOMAIN_ENTRY.length();
	
	protected DaoHandler daoHandler;
	
	public DaoExecutor() {
		
	}
	
	public DaoExecutor(DaoHandler daoHandler) {
		this.daoHandler = daoHandler;
	}
	
	protected void setDaoHandler(DaoHandler daoHandler) {
		this.daoHandler = daoHandler;
	}
	
	public abstract <T> T execute(DomainIndex domainIndex, Method method, Object... args) throws Throwable;
	
	
}
