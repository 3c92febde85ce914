package com.alsazo.shared2.repo;

import com.alsazo.common2.annotation.IdhQuery;
import com.alsazo.common2.dto.Page;
import com.alsazo.shared2.repo.lib.DomainIndex;

import java.lang.reflect.Method;
import java.util.Collection;

import org.hibernate.Query;

/**
 * @IdhQuery: the HQL with the arguments bound in order to its "?" parameters (a Page argument is
 * not bound). A Page argument gives the filled page; a collection return type the list; an
 * update, delete or insert HQL its row count; otherwise the unique result.
 */
class DaoQueryExecutor extends DaoExecutor {

	public DaoQueryExecutor(DaoHandler daoHandler) {
		super(daoHandler);
	}
	
	@Override
	public <T> T execute(final DomainIndex domainIndex, final Method method, final Object... args) throws Throwable {
		final String hql = method.getAnnotation(IdhQuery.class).value();
		return DaoManager.doInTransaction(daoHandler, session -> {
			Class<?>[] types = method.getParameterTypes();
			Class<?> domainClass = daoHandler.getDomainClass();
			Class<?> returnType = method.getReturnType();
			Query query = session.createQuery(hql);
			for (int i = 0, position = 0; args != null && i < args.length; i++) {
				if (!Page.class.isAssignableFrom(types[i + types.length - args.length])) {
					query.setParameter(position++, args[i]);
				}
			}
			Page page = DaoManager.getArgument(method, args, Page.class);
			if (page != null) {
				return DaoManager.paginated(page, query, domainIndex, domainClass);
			}
			if (Collection.class.isAssignableFrom(returnType)) {
				return DaoManager.list(query, domainIndex, domainClass);
			}
			if (hql.trim().matches("(?is)(update|delete|insert)\\b.*")) {
				return DaoManager.toReturnType(returnType, DaoManager.executeUpdate(query, domainIndex, domainClass));
			}
			Object result = DaoManager.uniqueResult(query, domainIndex, domainClass);
			return result instanceof Number ? DaoManager.toReturnType(returnType, (Number)result) : result;
		});
	}
	
}
