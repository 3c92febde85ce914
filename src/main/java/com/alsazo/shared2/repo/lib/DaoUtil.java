/*
 * Static facade that hands every Hibernate query helper on to DaoManager, so callers can build
 * criteria, HQL or SQL queries and then run list, page, scroll, unique-result and update calls
 * through one class. The shorter overloads fill absent arguments with null or DomainIndex.ZERO and
 * call the fuller form. The class keeps no state, so its calls need no set order. A typical flow
 * creates a Criteria or Query from an open Session, then passes it with a DomainIndex and optional
 * native classes to an execution method.
 */
package com.alsazo.shared2.repo.lib;

import com.alsazo.common2.dto.Page;
import com.alsazo.shared2.hibernate.CriteriaVisitor;
import com.alsazo.shared2.hibernate.NativeSQL;
import com.alsazo.shared2.hibernate.OrderSpec;
import com.alsazo.shared2.repo.DaoManager;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public final class DaoUtil {

	/**
	 * The private constructor, together with final, means this class is only used through its
	 * static methods.
	 */
	private DaoUtil() {}

	
	/**
	 * Passes null for example, order spec and visitor, and an empty excluded-properties array, to
	 * the full overload.
	 */
	public static Criteria createCriteria(Session session, Class<?> entityClass) {
		return createCriteria(session, entityClass, null, null, null);
	}
	
	/**
	 * Like the two-argument form, but it forwards the order spec; example and visitor stay null.
	 */
	public static Criteria createCriteria(Session session, Class<?> entityClass, OrderSpec orderSpec) {
		return createCriteria(session, entityClass, null, orderSpec, null);
	}
	
	public static Criteria createCriteria(Session session, Class<?> entityClass, Object example, OrderSpec orderSpec, CriteriaVisitor<?> visitor, String... excludedProperties) {
		return DaoManager.createCriteria(session, entityClass, example, orderSpec, visitor, excludedProperties);
	}
	
	public static Criteria createOrder(Criteria criteria, OrderSpec orderSpec) {
		return DaoManager.createOrder(criteria, orderSpec);
	}
	
	/**
	 * Goes through the three-argument overload with a null OrderSpec.
	 */
	public static Query createQuery(Session session, String query) {
		return DaoUtil.createQuery(session, query, null);
	}
	
	public static Query createQuery(Session session, String query, OrderSpec orderSpec) {
		return DaoManager.createQuery(session, query, orderSpec);
	}
	
	public static SQLQuery createSQLQuery(Session session, String query) {
		return DaoManager.createSQLQuery(session, query);
	}
	
	/**
	 * The unchecked conversion means T is whatever the caller assigns to; a wrong element type
	 * only fails with ClassCastException when an element is read.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> list(Criteria criteria, DomainIndex domainIndex, Class<?>... nativeClasses) {
		return DaoManager.list(criteria, domainIndex, nativeClasses);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> list(Query query, DomainIndex domainIndex, Class<?>... nativeClasses) {
		return DaoManager.list(query, domainIndex, nativeClasses);
	}
	
	/**
	 * Fills the given page object from the criteria through DaoManager.paginated and returns the
	 * result.
	 */
	public static <T> Page<T> page(Page<T> page, Criteria criteria, DomainIndex domainIndex, Class<?>... nativeClasses) {
		return DaoManager.paginated(page, criteria, domainIndex, nativeClasses);
	}
	
	/**
	 * Defaults to DomainIndex.ZERO and no native classes.
	 */
	public static ScrollableResults scroll(Criteria criteria, ScrollMode scrollMode) {
		return DaoUtil.scroll(criteria, scrollMode, DomainIndex.ZERO);
	}
	
	public static ScrollableResults scroll(Criteria criteria, ScrollMode scrollMode, DomainIndex domainIndex, Class<?>... nativeClasses) {
		return DaoManager.scroll(criteria, scrollMode, domainIndex, nativeClasses);
	}
	
	/**
	 * The cast to T is erased at run time, so a type mismatch fails at the caller's assignment,
	 * not inside this method.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T uniqueResult(Criteria criteria, DomainIndex domainIndex, Class<?>... nativeClasses) {
		return (T)DaoManager.uniqueResult(criteria, domainIndex, nativeClasses);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T uniqueResult(Query query, DomainIndex domainIndex, Class<?>... nativeClasses) {
		return (T)DaoManager.uniqueResult(query, domainIndex, nativeClasses);
	}
	
	public static int executeUpdate(Query query, DomainIndex domainIndex, Class<?>... nativeClasses) {
		return DaoManager.executeUpdate(query, domainIndex, nativeClasses);
	}
	
	public static NativeSQL getNativeSQL(Criteria criteria, DomainIndex domainIndex, Class<?> nativeClass) {
		return DaoManager.getNativeSQL(criteria, domainIndex, nativeClass);
	}
	
	/**
	 * DaoManager receives the session's factory, not the session itself.
	 */
	public static String convertHqlToSql(Session session, String hql, DomainIndex domainIndex, Class<?> nativeClass) {
		return DaoManager.convertHqlToSql(session.getSessionFactory(), hql, domainIndex, nativeClass);
	}
	
	public static <T> Object getValueFromString(Class<?> type, String value) throws Exception {
		return DaoManager.getValueFromString(type, value);
	}
	
	/**
	 * The result is cast back to the argument type T; ignoreName is passed on unchanged.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T copyDomainObject(T from, T to, String... ignoreName) throws Exception {
		return (T)DaoManager.copyDomainObject(from, to, ignoreName);
	}
	
}
