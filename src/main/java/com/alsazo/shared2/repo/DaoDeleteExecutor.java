package com.alsazo.shared2.repo;

import com.alsazo.shared2.repo.lib.DomainIndex;
import com.alsazo.shared2.type.AuditType;

import java.lang.reflect.Method;

import org.hibernate.Session;

/**
 * delete(id): removes the row of the id and returns it, or null when there is none. Audited as
 * DELETE.
 */
class DaoDeleteExecutor extends DaoExecutor {

	public DaoDeleteExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, Method method, final Object... args) throws Throwable {
		return DaoManager.doInTransaction(daoHandler, session -> {
			Object object = DaoManager.get(daoHandler, session, domainIndex, args[0]);
			if (object != null) {
				remove(daoHandler, session, domainIndex, object);
			}
			return object;
		});
	}
	
	/**
	 * Deletes a row read at the same index, flushed at index 0, and queues its audit.
	 */
	static void remove(DaoHandler daoHandler, Session session, DomainIndex domainIndex, Object object) {
		if (domainIndex.getValue() > 0) {
			DaoManager.deleteIndexed(session, domainIndex, daoHandler.getDomainClass(), object);
		} else {
			session.delete(object);
			session.flush();
		}
		daoHandler.createAudit(AuditType.DELETE, object, domainIndex);
	}
	
}
