package com.alsazo.shared2.repo;

import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * getMapBy/mapBy<P>[And<Q>...](p, q, ...): the matching rows in a LinkedHashMap keyed by the value
 * of the last By property. Rows sharing a key keep the last one; an array or collection argument
 * ("in") gives one entry per value.
 */
class DaoMapByExecutor extends DaoExecutor {

	public DaoMapByExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, final Method method, final Object... args) throws Throwable {
		return DaoManager.doInTransaction(daoHandler, session -> {
			String[] properties = DaoManager.getByProperties(daoHandler, method);
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (Object row : DaoManager.list(DaoManager.createCriteria(daoHandler, session, method, args, true), domainIndex, daoHandler.getDomainClass())) {
				map.put(DaoManager.getPropertyValue(daoHandler, session, row, properties[properties.length - 1]), row);
			}
			return map;
		});
	}
	
}
