/*
 * Answers existBy and exist calls with a row count taken in the DAO's transaction at the domain
 * index; the answer is true when the count is above zero.
 */
package com.alsazo.shared2.repo;

import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;

/**
 * existBy<P>[And<Q>...](p, q, ...): true when a row matches; plain exist(example) likewise.
 */
class DaoExistExecutor extends DaoExecutor {

	public DaoExistExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, final Method method, final Object... args) throws Throwable {
		// Any other name, such as exist, takes the plain form, where a domain-typed argument is an
		// example.
		final boolean byForm = method.getName().startsWith("existBy");
		return DaoManager.doInTransaction(daoHandler, session -> DaoManager.count(DaoManager.createCriteria(daoHandler, session, method, args, byForm), domainIndex, daoHandler.getDomainClass()) > 0);
	}
	
}
