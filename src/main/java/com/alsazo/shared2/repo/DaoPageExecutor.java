package com.alsazo.shared2.repo;

import com.alsazo.common2.dto.Page;
import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;

/**
 * page(Page, example, OrderSpec, CriteriaVisitor), arguments matched by type: fills and returns the
 * Page (a new one, all rows, when none is given).
 */
class DaoPageExecutor extends DaoExecutor {

	public DaoPageExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, final Method method, final Object... args) throws Throwable {
		return DaoManager.doInTransaction(daoHandler, session -> {
			Page page = DaoManager.getArgument(method, args, Page.class);
			return DaoManager.paginated(page != null ? page : new Page(), DaoManager.createCriteria(daoHandler, session, method, args, false), domainIndex, daoHandler.getDomainClass());
		});
	}
	
}
