/*
 * Lists the rows matching a findBy call's By-form criteria inside the DAO's transaction; at a
 * domain index above 0 they are read from the indexed table and come back detached.
 */
package com.alsazo.shared2.repo;

import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;

/**
 * findBy<P>[And<Q>...](p, q, ...): the rows whose properties equal the arguments.
 */
class DaoFindByExecutor extends DaoExecutor {

	public DaoFindByExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, final Method method, final Object... args) throws Throwable {
		return DaoManager.doInTransaction(daoHandler, session -> DaoManager.list(DaoManager.createCriteria(daoHandler, session, method, args, true), domainIndex, daoHandler.getDomainClass()));
	}
	
}
