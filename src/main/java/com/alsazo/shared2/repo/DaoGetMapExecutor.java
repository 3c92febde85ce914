package com.alsazo.shared2.repo;

import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.criterion.Restrictions;

/**
 * getMap/map(ids): the rows of the ids, in a LinkedHashMap keyed by id in the order of the ids;
 * ids not found are left out. The ids are one array or collection argument, or the arguments.
 */
class DaoGetMapExecutor extends DaoExecutor {

	public DaoGetMapExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, Method method, final Object... args) throws Throwable {
		return DaoManager.doInTransaction(daoHandler, session -> {
			Object[] ids = args == null ? new Object[0] : args.clone();
			if (ids.length == 1 && ids[0] != null && (ids[0] instanceof Collection || ids[0].getClass().isArray())) {
				ids = DaoManager.toArray(ids[0]);
			}
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			if (ids.length == 0) {
				return map;
			}
			Class<?> domainClass = daoHandler.getDomainClass();
			for (int i = 0; i < ids.length; i++) {
				ids[i] = DaoManager.toIdType(domainClass, ids[i]);
			}
			String idName = daoHandler.getSessionFactory().getClassMetadata(domainClass).getIdentifierPropertyName();
			Map<Object, Object> rows = new HashMap<Object, Object>();
			for (Object row : DaoManager.list(session.createCriteria(domainClass).add(Restrictions.in(idName, ids)), domainIndex, domainClass)) {
				rows.put(DaoManager.getPropertyValue(daoHandler, session, row, idName), row);
			}
			for (Object id : ids) {
				if (rows.containsKey(id)) {
					map.put(id, rows.get(id));
				}
			}
			return map;
		});
	}
	
}
