package com.alsazo.shared2.repo;

import com.alsazo.shared2.repo.lib.DaoBuildType;
import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;

import org.hibernate.Criteria;

/**
 * build(DaoBuildType, example, OrderSpec, CriteriaVisitor): CRITERIA gives the Criteria, NATIVE_SQL
 * its NativeSQL at the index. The Criteria belongs to the current session, so it is usable only
 * inside the caller's transaction.
 */
class DaoBuildExecutor extends DaoExecutor {

	public DaoBuildExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, final Method method, final Object... args) throws Throwable {
		return DaoManager.doInTransaction(daoHandler, session -> {
			DaoBuildType type = DaoManager.getArgument(method, args, DaoBuildType.class);
			Criteria criteria = DaoManager.createCriteria(daoHandler, session, method, args, false);
			return type == DaoBuildType.NATIVE_SQL ? DaoManager.getNativeSQL(criteria, domainIndex, daoHandler.getDomainClass()) : criteria;
		});
	}
	
}
