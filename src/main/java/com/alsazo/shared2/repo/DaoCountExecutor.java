package com.alsazo.shared2.repo;

import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;

/**
 * count(...): the row count, of all rows or of those matching an example argument, as the
 * method's int or long.
 */
class DaoCountExecutor extends DaoExecutor {

	public DaoCountExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, final Method method, final Object... args) throws Throwable {
		return DaoManager.doInTransaction(daoHandler, session -> DaoManager.toReturnType(method.getReturnType(), DaoManager.count(DaoManager.createCriteria(daoHandler, session, method, args, false), domainIndex, daoHandler.getDomainClass())));
	}
	
}
