package com.alsazo.shared2.repo;

import com.alsazo.shared2.repo.lib.AuditAction;
import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

/**
 * deleteBy<P>[And<Q>...](p, q, ...): removes the matching rows, each audited as DELETE with the
 * audit settings made before the call. Returns them when the method returns a collection, else
 * their count.
 */
class DaoDeleteByExecutor extends DaoExecutor {

	public DaoDeleteByExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, final Method method, final Object... args) throws Throwable {
		return DaoManager.doInTransaction(daoHandler, session -> {
			List<?> rows = DaoManager.list(DaoManager.createCriteria(daoHandler, session, method, args, true), domainIndex, daoHandler.getDomainClass());
			// Each row's audit consumes the thread's settings, so they are put back for every row.
			AuditAction auditAction = DaoHandler.auditActionHolder.get();
			for (Object row : rows) {
				DaoHandler.auditActionHolder.set(auditAction);
				DaoDeleteExecutor.remove(daoHandler, session, domainIndex, row);
			}
			return Collection.class.isAssignableFrom(method.getReturnType()) ? rows : DaoManager.toReturnType(method.getReturnType(), rows.size());
		});
	}
	
}
