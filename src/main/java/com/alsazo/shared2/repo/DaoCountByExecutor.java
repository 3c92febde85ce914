/*
 * Counts the rows matching a countBy call inside the DAO's transaction at the call's domain index,
 * through DaoManager's helpers.
 */
package com.alsazo.shared2.repo;

import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;

/**
 * countBy<P>[And<Q>...](p, q, ...): the count of the rows whose properties equal the arguments.
 */
class DaoCountByExecutor extends DaoExecutor {

	public DaoCountByExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, final Method method, final Object... args) throws Throwable {
		// true selects the By form, so a domain-typed argument is a property value rather than an
		// example; an int return narrows the long count.
		return DaoManager.doInTransaction(daoHandler, session -> DaoManager.toReturnType(method.getReturnType(), DaoManager.count(DaoManager.createCriteria(daoHandler, session, method, args, true), domainIndex, daoHandler.getDomainClass())));
	}
	
}
