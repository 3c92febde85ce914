package com.alsazo.shared2.repo;

import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;

/**
 * find(...): all rows, narrowed by an example, OrderSpec or CriteriaVisitor argument when given.
 */
class DaoFindExecutor extends DaoExecutor {

	public DaoFindExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, final Method method, final Object... args) throws Throwable {
		return DaoManager.doInTransaction(daoHandler, session -> DaoManager.list(DaoManager.createCriteria(daoHandler, session, method, args, false), domainIndex, daoHandler.getDomainClass()));
	}
	
}
