package com.alsazo.shared2.repo;

import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;

/**
 * get(id): the row with that id, or null. The id is converted to the domain id type.
 */
class DaoGetExecutor extends DaoExecutor {

	public DaoGetExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, Method method, final Object... args) throws Throwable {
		return DaoManager.doInTransaction(daoHandler, session -> DaoManager.get(daoHandler, session, domainIndex, args[0]));
	}
	
}
