package com.alsazo.shared2.repo;

import com.alsazo.common2.annotation.IdhAlias;
import com.alsazo.common2.annotation.IdhDao;
import com.alsazo.common2.dto.Page;
import com.alsazo.shared2.hibernate.CriteriaVisitor;
import com.alsazo.shared2.hibernate.ExampleHelper;
import com.alsazo.shared2.hibernate.NativeSQL;
import com.alsazo.shared2.hibernate.OrderSpec;
import com.alsazo.shared2.hibernate.OrderSpec.OrderType;
import com.alsazo.shared2.repo.lib.DaoBuildType;
import com.alsazo.shared2.repo.lib.DomainIndex;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.Filter;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StaleObjectStateException;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.engine.spi.QueryParameters;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.engine.spi.TypedValue;
import org.hibernate.hql.spi.ParameterTranslations;
import org.hibernate.hql.spi.QueryTranslator;
import org.hibernate.id.IdentifierGeneratorHelper;
import org.hibernate.internal.AbstractQueryImpl;
import org.hibernate.internal.CriteriaImpl;
import org.hibernate.jdbc.Work;
import org.hibernate.loader.criteria.CriteriaLoader;
import org.hibernate.loader.criteria.CriteriaQueryTranslator;
import org.hibernate.mapping.Table;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.OuterJoinLoadable;
import org.hibernate.transform.ResultTransformer;
import org.hibernate.type.CompositeType;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;
import org.springframework.beans.BeanUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.ReflectionUtils;

/**
 * Static core behind the DAO proxies, DaoController and DaoUtil: the registries of DAO methods and
 * domains, criteria and query helpers, value conversion and the domain index.
 * 
 * With a domain index N > 0 and at least one native class, reads are rendered to SQL, the tables
 * of the native classes are renamed to "<table>_N", and the SQL runs as a SQLQuery with the same
 * parameters; the entities it returns are evicted, so they are detached copies. Writes at N > 0
 * are SQL built from the entity persister. Index 0 leaves everything to Hibernate.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class DaoManager {

	/**
	 * Context property: how many indexed copies ("<table>_1" .. "<table>_N") of each domain table
	 * are created at start-up. Absent or 0: none.
	 */
	private static final String DOMAIN_INDEX_KEY	= "idh.domain.index";
	private static final String[] DATE_FORMATS		= { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
	
	private static final Map<Class<?>, Map<String, DaoMethod>> daoMethods = new ConcurrentHashMap<Class<?>, Map<String, DaoMethod>>();
	private static final Map<Class<?>, DaoDomainClass> daoDomains = new ConcurrentHashMap<Class<?>, DaoDomainClass>();
	
	private DaoManager() {}
	
	/**
	 * The work of an executor, given the current session inside its transaction.
	 */
	interface DaoWork {
		Object run(Session session) throws Throwable;
	}
	
	////////////////////////////////////////////////////////////////////////////
	/////////////////////////////  REGISTRIES  /////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Each method is recorded under its @IdhAlias value, else its own name. A later method with the
	 * same key replaces an earlier one.
	 */
	public static void addDaoMethod(Class<?> daoClass, SessionFactory sessionFactory, PlatformTransactionManager transactionManager) throws Exception {
		Map<String, DaoMethod> methods = new HashMap<String, DaoMethod>();
		for (Method method : daoClass.getMethods()) {
			IdhAlias idhAlias = method.getAnnotation(IdhAlias.class);
			methods.put(idhAlias != null ? idhAlias.value() : method.getName(), new DaoMethod(method, transactionManager));
		}
		daoMethods.put(daoClass, methods);
	}
	
	public static DaoMethod getDaoMethod(Class<?> daoClass, String name) {
		Map<String, DaoMethod> methods = daoMethods.get(daoClass);
		return methods != null ? methods.get(name) : null;
	}
	
	public static void addDaoDomain(Class<?> domainClass, SessionFactory sessionFactory, PlatformTransactionManager transactionManager) {
		daoDomains.put(domainClass, new DaoDomainClass(domainClass, sessionFactory, transactionManager));
	}
	
	public static DaoDomainClass getDaoDomain(Class<?> domainClass) {
		return daoDomains.get(domainClass);
	}
	
	/**
	 * Creates the missing tables "<table>_1" .. "<table>_N" of the domain, N read from the context
	 * property "idh.domain.index". Each gets the columns and primary key of the mapped table,
	 * rendered with the session factory's dialect.
	 */
	public static void createTableWithIndex(DaoHandler daoHandler, Configuration configuration, SessionFactory sessionFactory, Class<?> domainClass) {
		final int count = Integer.parseInt(daoHandler.getContextProperty(DOMAIN_INDEX_KEY, "0").trim());
		if (count <= 0) {
			return;
		}
		final Table table = configuration.getClassMapping(domainClass.getName()).getTable();
		final SessionFactoryImplementor factory = (SessionFactoryImplementor)sessionFactory;
		// The configuration's own mapping: the session factory's has no identifier generator factory.
		final Mapping mapping = configuration.buildMapping();
		Session session = sessionFactory.openSession();
		try {
			session.doWork(new Work() {
				@Override
				public void execute(Connection connection) throws SQLException {
					// The mapping's table is renamed only while its create statement is rendered.
					String name = table.getName();
					try {
						for (int i = 1; i <= count; i++) {
							table.setName(name + "_" + i);
							if (!tableExists(connection, table.getSchema(), table.getName())) {
								try (Statement statement = connection.createStatement()) {
									statement.execute(table.sqlCreateString(factory.getDialect(), mapping, factory.getSettings().getDefaultCatalogName(), factory.getSettings().getDefaultSchemaName()));
								}
							}
						}
					} finally {
						table.setName(name);
					}
					if (!connection.getAutoCommit()) {
						connection.commit();
					}
				}
			});
		} finally {
			session.close();
		}
	}
	
	/**
	 * Databases differ in the case they store unquoted names in, so all three are tried.
	 */
	private static boolean tableExists(Connection connection, String schema, String name) throws SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		for (String candidate : new String[] { name, name.toUpperCase(), name.toLowerCase() }) {
			try (ResultSet resultSet = metaData.getTables(null, schema, candidate, null)) {
				if (resultSet.next()) {
					return true;
				}
			}
		}
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////////
	//////////////////////////////  CONVERSION  ////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	
	public static Serializable checkIdType(Class<?> daoClass, Serializable id) throws Exception {
		return (Serializable)toIdType(daoClass.getAnnotation(IdhDao.class).domainClass(), id);
	}
	
	public static Object[] checkIdType(Class<?> daoClass, Object[] ids) throws Exception {
		Class<?> domainClass = daoClass.getAnnotation(IdhDao.class).domainClass();
		Object[] result = new Object[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = toIdType(domainClass, ids[i]);
		}
		return result;
	}
	
	static Object toIdType(Class<?> domainClass, Object id) throws Exception {
		Class<?> idType = getDaoDomain(domainClass).getIdType();
		return id == null || idType.isInstance(id) ? id : getValueFromString(idType, id.toString());
	}
	
	/**
	 * Sets the domain's simple properties (see ExampleHelper) from the first value of the request
	 * parameter of the same name. Other parameters are ignored.
	 */
	public static Object createDomainObject(Class<?> domainClass, Map<String, String[]> parameters) throws Exception {
		Object domain = domainClass.newInstance();
		for (PropertyDescriptor descriptor : ExampleHelper.initializeDomainField(domainClass)) {
			String[] values = parameters.get(descriptor.getName());
			if (values != null && values.length > 0) {
				Object value = getValueFromString(descriptor.getPropertyType(), values[0]);
				if (value != null || !descriptor.getPropertyType().isPrimitive()) {
					descriptor.getWriteMethod().invoke(domain, value);
				}
			}
		}
		return domain;
	}
	
	/**
	 * Copies every non-null property of "from" that "to" can take, except the ignored names.
	 */
	public static Object copyDomainObject(Object from, Object to, String... ignoreNames) throws Exception {
		List<String> ignored = Arrays.asList(ignoreNames);
		for (PropertyDescriptor descriptor : BeanUtils.getPropertyDescriptors(from.getClass())) {
			if (descriptor.getReadMethod() == null || descriptor.getWriteMethod() == null || ignored.contains(descriptor.getName())) {
				continue;
			}
			Object value = descriptor.getReadMethod().invoke(from);
			if (value != null) {
				descriptor.getWriteMethod().invoke(to, value);
			}
		}
		return to;
	}
	
	/**
	 * String as is; for other types an empty (trimmed) string is null. Dates are read as
	 * "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; enums by name; numbers and
	 * Boolean by their String constructor.
	 */
	public static Object getValueFromString(Class<?> type, String value) throws Exception {
		if (value == null || type == String.class || type == Object.class) {
			return value;
		}
		value = value.trim();
		if (value.length() == 0) {
			return null;
		}
		Class<?> wrapper = org.springframework.util.ClassUtils.resolvePrimitiveIfNecessary(type);
		if (wrapper == Character.class) {
			return value.charAt(0);
		}
		if (wrapper.isEnum()) {
			return Enum.valueOf((Class<Enum>)wrapper, value);
		}
		if (wrapper == Date.class) {
			for (String format : DATE_FORMATS) {
				SimpleDateFormat dateFormat = new SimpleDateFormat(format);
				dateFormat.setLenient(false);
				ParsePosition position = new ParsePosition(0);
				Date date = dateFormat.parse(value, position);
				if (date != null && position.getIndex() == value.length()) {
					return date;
				}
			}
			throw new ParseException("Unparseable date: " + value, 0);
		}
		return wrapper.getConstructor(String.class).newInstance(value);
	}
	
	////////////////////////////////////////////////////////////////////////////
	///////////////////////////  CRITERIA AND QUERY  ///////////////////////////
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * The example's restrictions come first, then the visitor (given the example as its filter),
	 * then the order.
	 */
	public static Criteria createCriteria(Session session, Class<?> entityClass, Object example, OrderSpec orderSpec, CriteriaVisitor<?> visitor, String... excludedProperties) {
		Criteria criteria = session.createCriteria(entityClass);
		if (example != null) {
			ExampleHelper.addExample(criteria, example, excludedProperties);
		}
		if (visitor != null) {
			criteria = ((CriteriaVisitor)visitor).visit(criteria, example);
		}
		return createOrder(criteria, orderSpec);
	}
	
	public static Criteria createOrder(Criteria criteria, OrderSpec orderSpec) {
		if (orderSpec != null) {
			for (Map.Entry<String, OrderType> order : orderSpec.getOrders()) {
				criteria.addOrder(order.getValue() == OrderType.Descending ? Order.desc(order.getKey()) : Order.asc(order.getKey()));
			}
		}
		return criteria;
	}
	
	/**
	 * The order is appended as " order by a asc, b desc"; the HQL must not have its own.
	 */
	public static Query createQuery(Session session, String query, OrderSpec orderSpec) {
		StringBuilder hql = new StringBuilder(query);
		String separator = " order by ";
		if (orderSpec != null) {
			for (Map.Entry<String, OrderType> order : orderSpec.getOrders()) {
				hql.append(separator).append(order.getKey()).append(order.getValue() == OrderType.Descending ? " desc" : " asc");
				separator = ", ";
			}
		}
		return session.createQuery(hql.toString());
	}
	
	public static SQLQuery createSQLQuery(Session session, String query) {
		return session.createSQLQuery(query);
	}
	
	public static List list(Criteria criteria, DomainIndex domainIndex, Class<?>... nativeClasses) {
		if (!isIndexed(domainIndex, nativeClasses)) {
			return criteria.list();
		}
		return detach(getSession(criteria), nativeQuery(criteria, domainIndex, nativeClasses).list());
	}
	
	public static List list(Query query, DomainIndex domainIndex, Class<?>... nativeClasses) {
		if (!isIndexed(domainIndex, nativeClasses)) {
			return query.list();
		}
		return detach(getSession(query), nativeQuery(query, domainIndex, nativeClasses).list());
	}
	
	public static Object uniqueResult(Criteria criteria, DomainIndex domainIndex, Class<?>... nativeClasses) {
		return isIndexed(domainIndex, nativeClasses) ? unique(list(criteria, domainIndex, nativeClasses)) : criteria.uniqueResult();
	}
	
	public static Object uniqueResult(Query query, DomainIndex domainIndex, Class<?>... nativeClasses) {
		return isIndexed(domainIndex, nativeClasses) ? unique(list(query, domainIndex, nativeClasses)) : query.uniqueResult();
	}
	
	/**
	 * Fills and returns the given page: records is the row count, total the page count, data the
	 * rows of the 1-based index. A size of 0 or less takes all rows as one page.
	 */
	public static <T> Page<T> paginated(Page<T> page, Criteria criteria, DomainIndex domainIndex, Class<?>... nativeClasses) {
		long records = count(criteria, domainIndex, nativeClasses);
		if (page.getSize() > 0) {
			criteria.setFirstResult(firstResult(page)).setMaxResults(page.getSize());
		}
		return fill(page, records, list(criteria, domainIndex, nativeClasses));
	}
	
	/**
	 * The row count of the criteria. Its orders are left out of the count; they, the projection and
	 * the result transformer are put back afterwards.
	 */
	static long count(Criteria criteria, DomainIndex domainIndex, Class<?>... nativeClasses) {
		CriteriaImpl criteriaImpl = (CriteriaImpl)criteria;
		List<CriteriaImpl.OrderEntry> orders = new ArrayList<CriteriaImpl.OrderEntry>();
		for (Iterator<CriteriaImpl.OrderEntry> it = criteriaImpl.iterateOrderings(); it.hasNext();) {
			orders.add(it.next());
			it.remove();
		}
		Projection projection = criteriaImpl.getProjection();
		ResultTransformer transformer = criteriaImpl.getResultTransformer();
		long records = ((Number)uniqueResult(criteria.setProjection(Projections.rowCount()), domainIndex, nativeClasses)).longValue();
		criteria.setProjection(projection).setResultTransformer(transformer);
		for (CriteriaImpl.OrderEntry order : orders) {
			order.getCriteria().addOrder(order.getOrder());
		}
		return records;
	}
	
	/**
	 * As for a criteria; the row count is "select count(*)" over the query's own SQL.
	 */
	static <T> Page<T> paginated(Page<T> page, Query query, DomainIndex domainIndex, Class<?>... nativeClasses) {
		Session session = getSession(query);
		NativeSQL sql = render((AbstractQueryImpl)query, session, domainIndex, nativeClasses);
		sql = new NativeSQL("select count(*) from (" + sql.getSql() + ") c_", sql.getValues(), sql.getTypes());
		long records = ((Number)nativeQuery(session, sql, null, new String[0], new Type[0]).uniqueResult()).longValue();
		if (page.getSize() > 0) {
			query.setFirstResult(firstResult(page)).setMaxResults(page.getSize());
		}
		return fill(page, records, list(query, domainIndex, nativeClasses));
	}
	
	private static int firstResult(Page<?> page) {
		return (Math.max(page.getIndex(), 1) - 1) * page.getSize();
	}
	
	private static <T> Page<T> fill(Page<T> page, long records, List<T> data) {
		page.setRecords(records);
		page.setData(data);
		return page;
	}
	
	/**
	 * At an index above 0 the rows are not evicted while scrolling: the caller evicts them.
	 */
	public static ScrollableResults scroll(Criteria criteria, ScrollMode scrollMode, DomainIndex domainIndex, Class<?>... nativeClasses) {
		return isIndexed(domainIndex, nativeClasses) ? nativeQuery(criteria, domainIndex, nativeClasses).scroll(scrollMode) : criteria.scroll(scrollMode);
	}
	
	public static int executeUpdate(Query query, DomainIndex domainIndex, Class<?>... nativeClasses) {
		return isIndexed(domainIndex, nativeClasses) ? nativeQuery(query, domainIndex, nativeClasses).executeUpdate() : query.executeUpdate();
	}
	
	/**
	 * The criteria's SQL as Hibernate renders it (root alias "this_"), with its parameters; at an
	 * index above 0 the native class's table is "<table>_N".
	 */
	public static NativeSQL getNativeSQL(Criteria criteria, DomainIndex domainIndex, Class<?> nativeClass) {
		return render((CriteriaImpl)criteria, domainIndex, new Class<?>[] { nativeClass });
	}
	
	public static String convertHqlToSql(SessionFactory sessionFactory, String hql, DomainIndex domainIndex, Class<?> nativeClass) {
		return replaceTable(sessionFactory, getSQL(translator(sessionFactory, hql)), domainIndex, nativeClass);
	}
	
	////////////////////////////////////////////////////////////////////////////
	//////////////////////////////  DOMAIN INDEX  //////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	
	private static boolean isIndexed(DomainIndex domainIndex, Class<?>[] nativeClasses) {
		return domainIndex != null && domainIndex.getValue() > 0 && nativeClasses != null && nativeClasses.length > 0;
	}
	
	static AbstractEntityPersister getPersister(SessionFactory sessionFactory, Class<?> domainClass) {
		return (AbstractEntityPersister)((SessionFactoryImplementor)sessionFactory).getEntityPersister(domainClass.getName());
	}
	
	/**
	 * Renames each native class's table where it stands as a name of its own, not where it is part
	 * of a longer name or follows an alias ("this_.x").
	 */
	private static String replaceTable(SessionFactory sessionFactory, String sql, DomainIndex domainIndex, Class<?>... nativeClasses) {
		if (domainIndex == null || domainIndex.getValue() <= 0) {
			return sql;
		}
		for (Class<?> nativeClass : nativeClasses) {
			if (nativeClass != null) {
				String table = getPersister(sessionFactory, nativeClass).getTableName();
				sql = sql.replaceAll("(?<![\\w.])" + Pattern.quote(table) + "(?![\\w.])", Matcher.quoteReplacement(table + "_" + domainIndex.getValue()));
			}
		}
		return sql;
	}
	
	private static Session getSession(Object criteriaOrQuery) {
		if (criteriaOrQuery instanceof CriteriaImpl) {
			return (Session)((CriteriaImpl)criteriaOrQuery).getSession();
		}
		// AbstractQueryImpl keeps its session package-private.
		Method method = ReflectionUtils.findMethod(AbstractQueryImpl.class, "getSession");
		ReflectionUtils.makeAccessible(method);
		return (Session)ReflectionUtils.invokeMethod(method, criteriaOrQuery);
	}
	
	private static List detach(Session session, List list) {
		for (Object object : list) {
			if (object != null && session.contains(object)) {
				session.evict(object);
			}
		}
		return list;
	}
	
	private static Object unique(List list) {
		if (list.size() > 1) {
			throw new NonUniqueResultException(list.size());
		}
		return list.isEmpty() ? null : list.get(0);
	}
	
	private static NativeSQL render(CriteriaImpl criteria, DomainIndex domainIndex, Class<?>[] nativeClasses) {
		SessionFactoryImplementor factory = criteria.getSession().getFactory();
		String entityName = criteria.getEntityOrClassName();
		CriteriaLoader loader = new CriteriaLoader((OuterJoinLoadable)factory.getEntityPersister(entityName), factory, criteria, entityName, criteria.getSession().getLoadQueryInfluencers());
		QueryParameters parameters = new CriteriaQueryTranslator(factory, criteria, entityName, CriteriaQueryTranslator.ROOT_SQL_ALIAS).getQueryParameters();
		return new NativeSQL(replaceTable(factory, loader.getSQLString(), domainIndex, nativeClasses), parameters.getPositionalParameterValues(), parameters.getPositionalParameterTypes());
	}
	
	private static QueryTranslator translator(SessionFactory sessionFactory, String hql) {
		return ((SessionFactoryImplementor)sessionFactory).getQueryPlanCache().getHQLQueryPlan(hql, false, Collections.<String, Filter>emptyMap()).getTranslators()[0];
	}
	
	/**
	 * The one SQL statement of the HQL (an update or delete spanning several tables is refused).
	 */
	private static String getSQL(QueryTranslator translator) {
		List<String> statements = translator.collectSqlStrings();
		if (statements.size() != 1) {
			throw new UnsupportedOperationException("Not a single SQL statement: " + statements);
		}
		return statements.get(0);
	}
	
	/**
	 * The HQL's SQL with its values in SQL order, whether the HQL binds "?" or ":name".
	 */
	private static NativeSQL render(AbstractQueryImpl query, Session session, DomainIndex domainIndex, Class<?>[] nativeClasses) {
		QueryTranslator translator = translator(session.getSessionFactory(), query.getQueryString());
		Method method = ReflectionUtils.findMethod(AbstractQueryImpl.class, "getNamedParams");
		ReflectionUtils.makeAccessible(method);
		Map<String, TypedValue> named = (Map<String, TypedValue>)ReflectionUtils.invokeMethod(method, query);
		QueryParameters parameters = query.getQueryParameters(named);
		// Hibernate's translations give the SQL location of each "?" (by its 1-based ordinal) and of each
		// use of a ":name"; any other location (e.g. a filter's) is not bound here.
		ParameterTranslations translations = translator.getParameterTranslations();
		TreeMap<Integer, TypedValue> located = new TreeMap<Integer, TypedValue>();
		for (int i = 0; i < translations.getOrdinalParameterCount(); i++) {
			located.put(translations.getOrdinalParameterSqlLocation(i + 1), new TypedValue(parameters.getPositionalParameterTypes()[i], parameters.getPositionalParameterValues()[i]));
		}
		for (Object name : translations.getNamedParameterNames()) {
			for (int location : translations.getNamedParameterSqlLocations((String)name)) {
				located.put(location, named.get(name));
			}
		}
		if (!located.isEmpty() && located.lastKey() != located.size() - 1) {
			throw new UnsupportedOperationException("Parameters not supported with a domain index: " + query.getQueryString());
		}
		Object[] values = new Object[located.size()];
		Type[] types = new Type[located.size()];
		for (Map.Entry<Integer, TypedValue> entry : located.entrySet()) {
			values[entry.getKey()] = entry.getValue().getValue();
			types[entry.getKey()] = entry.getValue().getType();
		}
		return new NativeSQL(replaceTable(session.getSessionFactory(), getSQL(translator), domainIndex, nativeClasses), values, types);
	}
	
	private static SQLQuery nativeQuery(Criteria criteria, DomainIndex domainIndex, Class<?>[] nativeClasses) {
		CriteriaImpl criteriaImpl = (CriteriaImpl)criteria;
		String entityName = criteriaImpl.getEntityOrClassName();
		NativeSQL sql = render(criteriaImpl, domainIndex, nativeClasses);
		SQLQuery query;
		if (criteriaImpl.getProjection() == null) {
			query = nativeQuery((Session)criteriaImpl.getSession(), sql, entityName, null, null);
		} else {
			CriteriaQueryTranslator translator = new CriteriaQueryTranslator(criteriaImpl.getSession().getFactory(), criteriaImpl, entityName, CriteriaQueryTranslator.ROOT_SQL_ALIAS);
			query = nativeQuery((Session)criteriaImpl.getSession(), sql, null, translator.getProjectedColumnAliases(), translator.getProjectedTypes());
		}
		return limit(query, criteriaImpl.getFirstResult(), criteriaImpl.getMaxResults());
	}
	
	/**
	 * A query returning one entity is read as that entity; otherwise each select expression is a
	 * scalar of its HQL type. Manipulation statements return nothing.
	 */
	private static SQLQuery nativeQuery(Query query, DomainIndex domainIndex, Class<?>[] nativeClasses) {
		Session session = getSession(query);
		QueryTranslator translator = translator(session.getSessionFactory(), query.getQueryString());
		NativeSQL sql = render((AbstractQueryImpl)query, session, domainIndex, nativeClasses);
		Type[] types = translator.isManipulationStatement() ? new Type[0] : translator.getReturnTypes();
		String entityName = types.length == 1 && types[0].isEntityType() ? ((EntityType)types[0]).getAssociatedEntityName() : null;
		String[] aliases = new String[types.length];
		for (int i = 0; i < aliases.length; i++) {
			aliases[i] = translator.getColumnNames()[i][0];
		}
		return limit(nativeQuery(session, sql, entityName, aliases, types), query.getFirstResult(), query.getMaxResults());
	}
	
	/**
	 * For an entity the select list loses its column aliases, so the columns are found by their
	 * mapped names.
	 */
	private static SQLQuery nativeQuery(Session session, NativeSQL sql, String entityName, String[] scalarAliases, Type[] scalarTypes) {
		SQLQuery query;
		if (entityName != null) {
			int from = sql.getSql().indexOf(" from ");
			query = session.createSQLQuery(sql.getSql().substring(0, from).replaceAll(" as \\w+", "") + sql.getSql().substring(from));
			query.addEntity(entityName);
		} else {
			query = session.createSQLQuery(sql.getSql());
			for (int i = 0; i < scalarAliases.length; i++) {
				query.addScalar(scalarAliases[i], scalarTypes[i]);
			}
		}
		for (int i = 0; i < sql.getValues().length; i++) {
			query.setParameter(i, sql.getValues()[i], sql.getTypes()[i]);
		}
		return query;
	}
	
	private static SQLQuery limit(SQLQuery query, Integer firstResult, Integer maxResults) {
		if (firstResult != null) {
			query.setFirstResult(firstResult);
		}
		if (maxResults != null) {
			query.setMaxResults(maxResults);
		}
		return query;
	}
	
	/**
	 * Insert or update of the object in "<table>_N" from the persister's metadata. A new object
	 * gets its id from the mapped generator (for an identity column, from the database after the
	 * insert) and the version seed; an update raises the version and fails when the row with the
	 * old version is gone.
	 */
	static void saveIndexed(Session session, DomainIndex domainIndex, Class<?> domainClass, Object object, boolean isNew) {
		SessionImplementor sessionImpl = (SessionImplementor)session;
		AbstractEntityPersister persister = getPersister(session.getSessionFactory(), domainClass);
		Serializable id = persister.getIdentifier(object, sessionImpl);
		Object[] state = persister.getPropertyValues(object);
		int versionIndex = persister.getVersionProperty();
		Object oldVersion = persister.isVersioned() ? state[versionIndex] : null;
		if (isNew && id == null) {
			id = persister.getIdentifierGenerator().generate(sessionImpl, object);
		}
		boolean identity = id == IdentifierGeneratorHelper.POST_INSERT_INDICATOR;
		if (persister.isVersioned()) {
			state[versionIndex] = isNew ? persister.getVersionType().seed(sessionImpl) : persister.getVersionType().next(oldVersion, sessionImpl);
		}
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		List<Type> types = new ArrayList<Type>();
		boolean[] included = isNew ? persister.getPropertyInsertability() : persister.getPropertyUpdateability();
		for (int i = 0; i < state.length; i++) {
			if (included[i]) {
				flatten(persister.getFactory(), persister.getPropertyColumnNames(i), persister.getPropertyTypes()[i], state[i], columns, values, types);
			}
		}
		String table = persister.getTableName() + "_" + domainIndex.getValue();
		String sql;
		if (isNew) {
			if (!identity) {
				flatten(persister.getFactory(), persister.getIdentifierColumnNames(), persister.getIdentifierType(), id, columns, values, types);
			}
			sql = "insert into " + table + " (" + String.join(", ", columns) + ") values (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
		} else {
			sql = "update " + table + " set " + String.join("=?, ", columns) + "=? where " + String.join("=? and ", persister.getIdentifierColumnNames()) + "=?";
			flatten(persister.getFactory(), persister.getIdentifierColumnNames(), persister.getIdentifierType(), id, new ArrayList<String>(), values, types);
			if (persister.isVersioned()) {
				sql += " and " + persister.getVersionColumnName() + "=?";
				values.add(oldVersion);
				types.add(persister.getVersionType());
			}
		}
		if (executeSQL(session, sql, values, types) == 0) {
			throw new StaleObjectStateException(persister.getEntityName(), id);
		}
		if (identity) {
			String select = persister.getFactory().getDialect().getIdentitySelectString(table, persister.getIdentifierColumnNames()[0], persister.getIdentifierType().sqlTypes(persister.getFactory())[0]);
			id = IdentifierGeneratorHelper.createNumber(((Number)session.createSQLQuery(select).uniqueResult()).longValue(), persister.getIdentifierType().getReturnedClass());
		}
		if (isNew) {
			persister.setIdentifier(object, id, sessionImpl);
		}
		if (persister.isVersioned()) {
			persister.setPropertyValue(object, versionIndex, state[versionIndex]);
		}
	}
	
	static void deleteIndexed(Session session, DomainIndex domainIndex, Class<?> domainClass, Object object) {
		AbstractEntityPersister persister = getPersister(session.getSessionFactory(), domainClass);
		List<Object> values = new ArrayList<Object>();
		List<Type> types = new ArrayList<Type>();
		flatten(persister.getFactory(), persister.getIdentifierColumnNames(), persister.getIdentifierType(), persister.getIdentifier(object, (SessionImplementor)session), new ArrayList<String>(), values, types);
		executeSQL(session, "delete from " + persister.getTableName() + "_" + domainIndex.getValue() + " where " + String.join("=? and ", persister.getIdentifierColumnNames()) + "=?", values, types);
	}
	
	private static int executeSQL(Session session, String sql, List<Object> values, List<Type> types) {
		return nativeQuery(session, new NativeSQL(sql, values.toArray(), types.toArray(new Type[types.size()])), null, new String[0], new Type[0]).executeUpdate();
	}
	
	/**
	 * One (column, value, type) per column: an embedded value is split into its parts; a property
	 * without columns of its own (a collection) adds nothing.
	 */
	private static void flatten(SessionFactoryImplementor factory, String[] columns, Type type, Object value, List<String> outColumns, List<Object> outValues, List<Type> outTypes) {
		if (type instanceof CompositeType) {
			CompositeType composite = (CompositeType)type;
			Type[] subtypes = composite.getSubtypes();
			Object[] subvalues = value == null ? new Object[subtypes.length] : composite.getPropertyValues(value, EntityMode.POJO);
			for (int i = 0, column = 0; i < subtypes.length; column += subtypes[i++].getColumnSpan(factory)) {
				flatten(factory, Arrays.copyOfRange(columns, column, column + subtypes[i].getColumnSpan(factory)), subtypes[i], subvalues[i], outColumns, outValues, outTypes);
			}
		} else if (columns.length > 0) {
			outColumns.add(columns[0]);
			outValues.add(value);
			outTypes.add(type);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////  EXECUTOR HELPERS  ////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Runs the work in a PROPAGATION_REQUIRED transaction of the DAO's manager, so a direct call on
	 * a proxy works and a call inside a caller's transaction joins it. A failure rolls back (for a
	 * joined transaction: marks it rollback-only) and is rethrown.
	 */
	static <T> T doInTransaction(DaoHandler daoHandler, DaoWork work) throws Throwable {
		PlatformTransactionManager transactionManager = daoHandler.getTransactionManager();
		TransactionStatus status = transactionManager.getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED));
		Object result;
		try {
			result = work.run(daoHandler.getSession());
		} catch (Throwable e) {
			if (!status.isCompleted()) {
				transactionManager.rollback(status);
			}
			throw e;
		}
		if (!status.isCompleted()) {
			transactionManager.commit(status);
		}
		return (T)result;
	}
	
	/**
	 * The first argument whose declared parameter type is the given type; null when none.
	 */
	static <T> T getArgument(Method method, Object[] args, Class<T> type) {
		Class<?>[] types = method.getParameterTypes();
		for (int i = 0; args != null && i < args.length; i++) {
			if (type.isAssignableFrom(types[i + types.length - args.length])) {
				return type.cast(args[i]);
			}
		}
		return null;
	}
	
	/**
	 * The property names after "By" in the method name, split at "And" before a capital:
	 * "getBySystemCodeAndParamCode" gives systemCode, paramCode. A name that is not a property of
	 * the domain fails.
	 */
	static String[] getByProperties(DaoHandler daoHandler, Method method) {
		String name = method.getName();
		String[] properties = name.substring(name.indexOf("By") + 2).split("And(?=[A-Z])");
		ClassMetadata metadata = daoHandler.getSessionFactory().getClassMetadata(daoHandler.getDomainClass());
		for (int i = 0; i < properties.length; i++) {
			properties[i] = Introspector.decapitalize(properties[i]);
			if (!properties[i].equals(metadata.getIdentifierPropertyName()) && !Arrays.asList(metadata.getPropertyNames()).contains(properties[i])) {
				throw new IllegalArgumentException("Unknown property '" + properties[i] + "' of " + daoHandler.getDomainClass().getName() + " in " + daoHandler.getDaoClass().getName() + "." + name);
			}
		}
		return properties;
	}
	
	/**
	 * The criteria of a find/page/count/build/... call, from its arguments by declared type: an
	 * OrderSpec, a CriteriaVisitor, and (plain form) an example of the domain type; Page and
	 * DaoBuildType are skipped. In the By form the other arguments are, in order, the values of the
	 * By properties: null gives "is null", an array or collection gives "in".
	 */
	static Criteria createCriteria(DaoHandler daoHandler, Session session, Method method, Object[] args, boolean byForm) {
		Class<?> domainClass = daoHandler.getDomainClass();
		Class<?>[] types = method.getParameterTypes();
		Object example = null;
		OrderSpec orderSpec = null;
		CriteriaVisitor<?> visitor = null;
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; args != null && i < args.length; i++) {
			Class<?> type = types[i + types.length - args.length];
			if (OrderSpec.class.isAssignableFrom(type)) {
				orderSpec = (OrderSpec)args[i];
			} else if (CriteriaVisitor.class.isAssignableFrom(type)) {
				visitor = (CriteriaVisitor<?>)args[i];
			} else if (!byForm && domainClass.isAssignableFrom(type)) {
				example = args[i];
			} else if (!Page.class.isAssignableFrom(type) && !DaoBuildType.class.isAssignableFrom(type)) {
				values.add(args[i]);
			}
		}
		Criteria criteria = createCriteria(session, domainClass, example, orderSpec, visitor);
		if (!byForm) {
			return criteria;
		}
		String[] properties = getByProperties(daoHandler, method);
		if (properties.length != values.size()) {
			throw new IllegalArgumentException(method.getName() + " takes " + properties.length + " value(s), given " + values.size());
		}
		for (int i = 0; i < properties.length; i++) {
			Object value = values.get(i);
			if (value == null) {
				criteria.add(Restrictions.isNull(properties[i]));
			} else if (value instanceof Collection || value.getClass().isArray()) {
				criteria.add(Restrictions.in(properties[i], toArray(value)));
			} else {
				criteria.add(Restrictions.eq(properties[i], value));
			}
		}
		return criteria;
	}
	
	static Object[] toArray(Object value) {
		if (value instanceof Collection) {
			return ((Collection)value).toArray();
		}
		Object[] array = new Object[Array.getLength(value)];
		for (int i = 0; i < array.length; i++) {
			array[i] = Array.get(value, i);
		}
		return array;
	}
	
	/**
	 * A row of the executor's domain by id, read at the index.
	 */
	static Object get(DaoHandler daoHandler, Session session, DomainIndex domainIndex, Object id) throws Exception {
		Class<?> domainClass = daoHandler.getDomainClass();
		return uniqueResult(session.createCriteria(domainClass).add(Restrictions.idEq(toIdType(domainClass, id))), domainIndex, domainClass);
	}
	
	static Object getPropertyValue(DaoHandler daoHandler, Session session, Object object, String property) {
		ClassMetadata metadata = daoHandler.getSessionFactory().getClassMetadata(daoHandler.getDomainClass());
		return property.equals(metadata.getIdentifierPropertyName()) ? metadata.getIdentifier(object, (SessionImplementor)session) : metadata.getPropertyValue(object, property);
	}
	
	/**
	 * A count or update result in the method's return type: int, long, or the number as is; void
	 * gives null.
	 */
	static Object toReturnType(Class<?> returnType, Number number) {
		if (returnType == int.class || returnType == Integer.class) {
			return number.intValue();
		}
		if (returnType == long.class || returnType == Long.class) {
			return number.longValue();
		}
		return returnType == void.class ? null : number;
	}
	
}
