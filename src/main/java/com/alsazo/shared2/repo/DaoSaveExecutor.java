package com.alsazo.shared2.repo;

import com.alsazo.shared2.domain.base.BaseEntryDomain;
import com.alsazo.shared2.domain.base.BaseEntryVersionDomain;
import com.alsazo.shared2.repo.lib.DomainIndex;
import com.alsazo.shared2.type.AuditType;

import java.lang.reflect.Method;
import java.util.Date;

import org.hibernate.NonUniqueObjectException;
import org.hibernate.engine.spi.SessionImplementor;

/**
 * save(object): inserts a new object (entryTime set to now), else updates it, and returns it with
 * its id and version as stored. At index 0 Hibernate saves and flushes (a detached copy of a row
 * already in the session is merged, and the merged object returned); above 0 SQL writes the
 * indexed table. Audited as CREATE or UPDATE.
 */
class DaoSaveExecutor extends DaoExecutor {

	public DaoSaveExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, Method method, final Object... args) throws Throwable {
		return DaoManager.doInTransaction(daoHandler, session -> {
			Object object = args[0];
			Class<?> domainClass = daoHandler.getDomainClass();
			boolean isNew = Boolean.TRUE.equals(DaoManager.getPersister(daoHandler.getSessionFactory(), domainClass).isTransient(object, (SessionImplementor)session));
			if (isNew && (object instanceof BaseEntryDomain || object instanceof BaseEntryVersionDomain)) {
				object.getClass().getMethod("set" + SUFFIX_DOMAIN_ENTRY, Date.class).invoke(object, new Date());
			}
			if (domainIndex.getValue() > 0) {
				DaoManager.saveIndexed(session, domainIndex, domainClass, object, isNew);
			} else {
				try {
					session.saveOrUpdate(object);
				} catch (NonUniqueObjectException e) {
					object = session.merge(object);
				}
				session.flush();
			}
			daoHandler.createAudit(isNew ? AuditType.CREATE : AuditType.UPDATE, object, domainIndex);
			return object;
		});
	}
	
}
