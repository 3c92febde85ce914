/*
 * Runs a pageBy DAO method in a transaction. It builds criteria from the method's By properties
 * and its arguments, then fills the Page with the matching rows.
 */
package com.alsazo.shared2.repo;

import com.alsazo.common2.dto.Page;
import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;

/**
 * pageBy<P>[And<Q>...](Page, p, q, ...): as page, for the rows whose properties equal the values.
 */
class DaoPageByExecutor extends DaoExecutor {

	public DaoPageByExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, final Method method, final Object... args) throws Throwable {
		return DaoManager.doInTransaction(daoHandler, session -> {
			// A missing or null Page gives a fresh Page, so paginated is never handed null.
			Page page = DaoManager.getArgument(method, args, Page.class);
			return DaoManager.paginated(page != null ? page : new Page(), DaoManager.createCriteria(daoHandler, session, method, args, true), domainIndex, daoHandler.getDomainClass());
		});
	}
	
}
