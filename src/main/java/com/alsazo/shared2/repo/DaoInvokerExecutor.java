package com.alsazo.shared2.repo;

import com.alsazo.common2.annotation.IdhInvoker;
import com.alsazo.shared2.repo.lib.DaoInvoker;
import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;

/**
 * @IdhInvoker(X.class): X, a DaoInvoker made once, is called with the handler, the index and the
 * arguments, inside the DAO's transaction.
 */
class DaoInvokerExecutor extends DaoExecutor {

	public DaoInvokerExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	private DaoInvoker invoker;
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, Method method, final Object... args) throws Throwable {
		if (invoker == null) {
			invoker = (DaoInvoker)method.getAnnotation(IdhInvoker.class).value().newInstance();
		}
		final DaoInvoker daoInvoker = invoker;
		return DaoManager.doInTransaction(daoHandler, session -> daoInvoker.<Object>invoke(daoHandler, domainIndex, args));
	}
	
}
