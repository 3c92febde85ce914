package com.alsazo.shared2.repo;

import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;

/**
 * getBy<P>[And<Q>...](p, q, ...): the one row whose properties equal the arguments, or null;
 * more than one row fails.
 */
class DaoGetByExecutor extends DaoExecutor {

	public DaoGetByExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, final Method method, final Object... args) throws Throwable {
		return DaoManager.doInTransaction(daoHandler, session -> DaoManager.uniqueResult(DaoManager.createCriteria(daoHandler, session, method, args, true), domainIndex, daoHandler.getDomainClass()));
	}
	
}
