/*
 * Spring bean that checks an @IdhDao interface, builds a JDK proxy for it and answers each proxied
 * call through a DaoExecutor, picked by annotation or method-name prefix and cached by name. Its
 * setters must run before afterPropertiesSet, which needs sessionFactory, transactionManager and
 * daoClass. Static thread-local holders carry a domain index and audit settings from the caller to
 * the next proxied call or audit on the same thread, and reading them clears them. createAudit
 * serializes an object and saves it through an audit DAO on a shared pool thread, in its own
 * transaction.
 */
package com.alsazo.shared2.repo;

import com.alsazo.common2.annotation.IdhAudit;
import com.alsazo.common2.annotation.IdhDao;
import com.alsazo.common2.annotation.IdhInvoker;
import com.alsazo.common2.annotation.IdhQuery;
import com.alsazo.common2.cache.Cache;
import com.alsazo.common2.cache.LocalCache;
import com.alsazo.common2.formatter.JSONFormatter;
import com.alsazo.common2.util.ReflectionUtil;
import com.alsazo.shared2.bean.ContextBean;
import com.alsazo.shared2.dao.AuditDao;
import com.alsazo.shared2.domain.base.BaseAudit;
import com.alsazo.shared2.hibernate.ExampleHelper;
import com.alsazo.shared2.repo.lib.AuditAction;
import com.alsazo.shared2.repo.lib.DomainIndex;
import com.alsazo.shared2.service.CacheService;
import com.alsazo.shared2.service.LogService;
import com.alsazo.shared2.type.AuditType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.NamedThreadLocal;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class DaoHandler implements InitializingBean {

	private static final String LOG_NAME 			= DaoHandler.class.getSimpleName();
	private static final String UNDEFINED			= "__UNDEFINED__";
	private static final String SAVE_METHOD			= "save";
	private static final int THREADS 				= Runtime.getRuntime().availableProcessors();
	/**
	 * Static, so one pool serves every handler. With an unbounded queue, ThreadPoolExecutor only
	 * adds threads beyond its single core thread when the queue refuses a task, so audit tasks run
	 * one at a time in submission order.
	 */
	private static final ExecutorService queueExecutorService = new ThreadPoolExecutor(1, THREADS, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	
	/**
	 * Holds an index for the next proxied call on this thread; written by setDomainIndex and
	 * cleared by getDomainIndex.
	 */
	private static final ThreadLocal<DomainIndex> 	domainIndexHolder 	= new NamedThreadLocal<DomainIndex>("Domain Index Holder");
	/**
	 * Audit settings collected by the static setters below and consumed by the next createAudit on
	 * the same thread.
	 */
	static final ThreadLocal<AuditAction> 			auditActionHolder 	= new NamedThreadLocal<AuditAction>("Audit Action Holder");
	private static final JSONFormatter 				jsonFormatter 		= new JSONFormatter();
	
	/**
	 * Keyed by method name alone, so overloads of one name share the executor chosen for whichever
	 * of them is called first.
	 */
	private final Cache<String, DaoExecutor> daoExecutorCache 	= new LocalCache<>(50);
	private PlatformTransactionManager 	transactionManager;
	private SessionFactory 				sessionFactory;
	private Configuration 				configuration;
	private ContextBean 				contextBean;
	private CacheService 				cacheService;
	private LogService 					logService;
	private Object 						proxy;
	private Class<?> 					auditDaoClass;
	private Class<?> 					auditDomainClass;
	private Class<?> 					daoClass;
	private Class<?> 					domainClass;
	private boolean						canAudit		= false;
	
	/**
	 * Returned by the proxy for calls named $$, which lets createAudit and ServiceHandler reach
	 * the handler behind a proxy.
	 */
	private DaoHandler instance = this;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		if (sessionFactory == null) {
			throw new Exception("sessionFactory is required");
		}
		if (transactionManager == null) {
			throw new Exception("transactionManager is required");
		}
		
		if (!daoClass.isInterface()) {
			throw new Exception("Dao is not an interface");
		}
		IdhDao idhDao = daoClass.getAnnotation(IdhDao.class);
		if (idhDao == null) {
			throw new Exception("@IdhDao is not found");
		}
		domainClass = idhDao.domainClass();
		
		IdhAudit idhAudit = daoClass.getAnnotation(IdhAudit.class);
		if (idhAudit != null) {
			Class<?>[] annotAuditClass = idhAudit.daoClass();
			// An empty daoClass array falls back to AuditDao; more than one entry is refused.
			if (annotAuditClass.length > 1) {
				throw new Exception(new StringBuilder("@IdhAudit.daoClass only one inctance accepted, for ").append(daoClass.getName()).toString());
			}
			auditDaoClass = (annotAuditClass.length == 1 ? annotAuditClass[0] : null);
			if (auditDaoClass != null) {
				IdhDao idhDaoAudit = auditDaoClass.getAnnotation(IdhDao.class);
				auditDomainClass = idhDaoAudit.domainClass();
				// createAudit later calls save with an instance of the audit domain class, so that
				// method must exist now.
				boolean isMtdSaveExist = ReflectionUtil.isMethodExist(auditDaoClass, SAVE_METHOD, new Class<?>[] { idhDaoAudit.domainClass() });
				if (!isMtdSaveExist) {
					throw new Exception(new StringBuilder("@IdhAudit.daoClass does not have method save, for '").append(auditDaoClass.getName()).append("', declared in: ").append(daoClass.getName()).toString());
				}
				canAudit = !auditDaoClass.isAssignableFrom(daoClass);
			} else {
				IdhDao idhDaoAudit = AuditDao.class.getAnnotation(IdhDao.class);
				auditDomainClass = idhDaoAudit.domainClass();
				canAudit = !AuditDao.class.isAssignableFrom(daoClass);
			}
		}
		
		// The proxy implements both the DAO interface and ProxyHandler; every call on it lands in
		// invoke below.
		proxy = Proxy.newProxyInstance(daoClass.getClassLoader(), new Class<?>[] { daoClass, ProxyHandler.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if ("$$".equals(method.getName())) {
					return instance;
				}
				// hashCode, equals and toString answer for the proxy itself, not as DAO methods.
				if (method.getDeclaringClass() == Object.class) {
					// equals is identity on the proxy; hashCode and toString run on this anonymous
					// handler, whose toString gives the DAO interface name.
					return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
				}
				return handle(method, args);
			}		
			@Override
			public String toString() {
				return daoClass.getName();
			}
		});
		// These registrations come last, so a failed check above throws before anything is
		// registered with DaoManager.
		DaoManager.createTableWithIndex(this, configuration, sessionFactory, domainClass);
		DaoManager.addDaoMethod(daoClass, sessionFactory, transactionManager);
		DaoManager.addDaoDomain(domainClass, sessionFactory, transactionManager);
		ExampleHelper.initializeDomainField(domainClass);
	}
	
	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}
	
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}
	
	public void setContextBean(ContextBean contextBean) {
		this.contextBean = contextBean;
	}
	
	public void setCacheService(CacheService cacheService) {
		this.cacheService = cacheService;
	}
	
	public void setLogService(LogService logService) {
		this.logService = logService;
	}
	
	public void setDaoClass(Class<?> daoClass) {
		this.daoClass = daoClass;
	}
	
	
	public Session getSession() {
		return getSessionFactory().getCurrentSession();
	}
	
	public Object getObject() {
		return this.proxy;
	}
	
	public Class<?> getDaoClass() {
		return this.daoClass;
	}
	
	public Class<?> getDomainClass() {
		return this.domainClass;
	}
	
	public <T> T getContextBean(Class<T> type) {
		return contextBean.getBean(type);
	}
	
	public <T> T getContextBean(String name) {
		return contextBean.getBean(name);
	}
	
	public String getContextProperty(String key) {
		return contextBean.getProperty(key);
	}
	
	public String getContextProperty(String key, String defaultValue) {
		return contextBean.getProperty(key, defaultValue);
	}
	
	public SessionFactory getSessionFactory() {
		return this.sessionFactory;
	}
	
	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}
	
	protected CacheService getCacheService() {
		return this.cacheService;
	}
	
	/**
	 * Each static audit setter takes the pending AuditAction (or a new one), changes one field and
	 * puts it back, so settings from several calls combine until the next audit.
	 */
	public static void setAuditType(AuditType type) {
		AuditAction auditAction = getAuditAction();
		auditAction.setAction(type.name());
		auditActionHolder.set(auditAction);
	}
	
	public static void setAuditAction(String action) {
		AuditAction auditAction = getAuditAction();
		auditAction.setAction(action);
		auditActionHolder.set(auditAction);
	}
	
	public static void setAuditOff(boolean off) {
		AuditAction auditAction = getAuditAction();
		auditAction.setOff(off);
		auditActionHolder.set(auditAction);
	}
	
	public static void setAuditor(String auditor) {
		AuditAction auditAction = getAuditAction();
		auditAction.setAuditor(auditor);
		auditActionHolder.set(auditAction);
	}
	
	/**
	 * Removes the holder as it reads, so callers that keep the settings must set them back;
	 * createAudit does not, which limits the settings to one audit.
	 */
	private static AuditAction getAuditAction() {
		AuditAction auditAction = auditActionHolder.get();
		auditActionHolder.remove();
		if (auditAction == null) {
			auditAction = new AuditAction();
		}
		return auditAction;
	}
	
	protected void createAudit(final AuditType auditType, final Object object, final DomainIndex domainIndex) {
		final AuditAction auditAction = getAuditAction();
		// Returns before serializing when auditing is off for this thread or for this DAO; the
		// pending settings are cleared either way.
		if (auditAction.isOff() || !canAudit) {
			return;
		}
		// The audit is written on the pool thread in its own transaction. auditAction and the
		// content are captured beforehand because thread-locals do not carry over to that thread
		// and the caller may change the object afterwards. A failure is rolled back and logged and
		// never reaches the DAO caller.
		final String content = jsonFormatter.getResultAsString(object);
		queueExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				// Uses the configured audit DAO bean, or AuditDao when none is configured or the
				// lookup returns null.
				Object auditDaoObject = null;
				if (auditDaoClass != null) {
					auditDaoObject = getContextBean(auditDaoClass);
				}
				if (auditDaoObject == null) {
					auditDaoObject = getContextBean(AuditDao.class);
				}
				// The $$ call returns the audit DAO's own handler, whose transaction manager runs
				// this save.
				DaoHandler daoHandler = (DaoHandler)ReflectionUtil.invokeMethodForRuntime(auditDaoObject, null, "$$");
				PlatformTransactionManager trxManager = daoHandler.getTransactionManager();
				final DefaultTransactionDefinition defaultTransactionDefinition = new DefaultTransactionDefinition();
				// REQUIRED joins a transaction already bound to the pool thread, or starts one.
				defaultTransactionDefinition.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
				TransactionStatus status = trxManager.getTransaction(defaultTransactionDefinition);
				try {
					// A positive domain index is appended: class com.x.Order with index 3 gives
					// "com.x.Order_3", and index 0 gives "com.x.Order".
					String classname = new StringBuilder(object.getClass().getName())
										.append(domainIndex.getValue() > 0 ? new StringBuilder("_").append(domainIndex.getValue()).toString() : "")
										.toString();
					String auditor = auditAction.getAuditor();
					if (auditor == null) {
						auditor = UNDEFINED;
					}
					// Action precedence is an explicit non-blank action, then the audit type name,
					// then UNDEFINED; an action of only spaces trims to empty and falls through.
					String action = auditAction.getAction() != null ? auditAction.getAction().trim() : "";
					if (action.length() == 0) {
						action = auditType != null ? auditType.name() : UNDEFINED;
					}
					// auditDomainClass needs an accessible no-arg constructor and must extend
					// BaseAudit, or this step throws and the catch below rolls back.
					BaseAudit audit = (BaseAudit)auditDomainClass.newInstance();
					audit.setAction(action);
					audit.setAuditDate(new Date());
					audit.setAuditor(auditor);
					audit.setClassName(classname);
					audit.setContent(content);
					DaoMethod saveMethod = DaoManager.getDaoMethod(auditDaoClass != null ? auditDaoClass : AuditDao.class, SAVE_METHOD);
					saveMethod.invoke(auditDaoObject, new Object[] { audit });
					if (!status.isCompleted()) {
						trxManager.commit(status);
					}
				} catch (Exception e) {
					// The completion check means a failure raised by commit itself does not lead
					// to a second attempt to complete the transaction.
					if (!status.isCompleted()) {
						trxManager.rollback(status);
					}
					log(LogService.Level.ERROR, e);
				}
			}
		});
	}
	
	/**
	 * Clamps negatives to 0, so setDomainIndex(-2) behaves like setDomainIndex(0); the value
	 * applies only to the next proxied call on this thread.
	 */
	public static void setDomainIndex(int index) {
		if (index < 0) {
			index = 0;
		}
		domainIndexHolder.set(new DomainIndex(index));
	}
	
	/**
	 * Consumed once: the holder is cleared, and an unset holder yields DomainIndex.ZERO.
	 */
	protected static DomainIndex getDomainIndex() {
		DomainIndex domainIndex = domainIndexHolder.get();
		domainIndexHolder.remove();
		if (domainIndex == null) {
			domainIndex = DomainIndex.ZERO;
		}
		return domainIndex;
	}
	
	/**
	 * Messages are dropped when no LogService was set.
	 */
	public void log(LogService.Level level, String message, Throwable throwable) {
		if (logService != null) {
			logService.log(LOG_NAME, level, message, throwable);
		}
	}
	
	public void log(LogService.Level level, String message) {
		log(level, message, null);
	}
	
	public void log(LogService.Level level, Throwable throwable) {
		log(level, null, throwable);
	}
	
	/**
	 * Dispatch for every proxied call not declared by Object: resolve the domain index, strip a
	 * leading DomainIndex argument, then run the cached executor or pick and cache a new one.
	 */
	private <T> T handle(Method method, Object... args) throws Throwable {
		Class<?>[] types = method.getParameterTypes();
		DomainIndex domainIndex = getDomainIndex();
		Object[] params = args;
		// A leading DomainIndex parameter wins over the thread-local when non-null; the
		// thread-local is cleared anyway because getDomainIndex ran first. For
		// getById(DomainIndex, Long) called with (idx, 5L), the executor gets idx and params [5L].
		if (types.length > 0 && DomainIndex.class.isAssignableFrom(types[0])) {
			DomainIndex argDomainIndex = (DomainIndex)args[0];
			if(argDomainIndex != null) {
				domainIndex = argDomainIndex;
			}
			params = new Object[args.length - 1];
			for (int i = 1; i < args.length; i++) {
				params[i - 1] = args[i];
			}
		}
		String methodName = method.getName();
		DaoExecutor executor = daoExecutorCache.get(methodName);
		if (executor != null) {
			return executor.execute(domainIndex, method, params);
		}
		// @IdhQuery wins over @IdhInvoker, and both win over any name prefix; prefixes are then
		// tested in the order below, so the first match decides.
		IdhQuery idhQuery = method.getAnnotation(IdhQuery.class);
		IdhInvoker idhInvoker = method.getAnnotation(IdhInvoker.class);
		if (idhQuery != null) {
			executor = new DaoQueryExecutor(this);
		} else if (idhInvoker != null) {
			executor = new DaoInvokerExecutor(this);
		} else if (methodName.startsWith("get")) {
			String suffix = methodName.substring(3);
			if (suffix.startsWith("By")) {
				executor = new DaoGetByExecutor(this);
			} else  if (suffix.startsWith("Map")) {
				suffix = methodName.substring(6);
				if (suffix.startsWith("By")) {
					executor = new DaoMapByExecutor(this);
				} else {
					executor = new DaoGetMapExecutor(this);
				}
			} else {
				executor = new DaoGetExecutor(this);
			}	
		} else if (methodName.startsWith("find")) {
			String suffix = methodName.substring(4);
			if (suffix.startsWith("By")) {
				executor = new DaoFindByExecutor(this);
			} else {
				executor = new DaoFindExecutor(this);
			}
		} else if (methodName.startsWith("page")) {
			String suffix = methodName.substring(4);
			if (suffix.startsWith("By")) {
				executor = new DaoPageByExecutor(this);
			} else {
				executor = new DaoPageExecutor(this);
			}
		} else if (methodName.startsWith("save")) {
			executor = new DaoSaveExecutor(this);
		} else if (methodName.startsWith("delete")) {
			String suffix = methodName.substring(6);
			if (suffix.startsWith("By")) {
				executor = new DaoDeleteByExecutor(this);
			} else {
				executor = new DaoDeleteExecutor(this);
			}
		} else if (methodName.startsWith("map")) {
			String suffix = methodName.substring(3);
			if (suffix.startsWith("By")) {
				executor = new DaoMapByExecutor(this);
			} else {
				executor = new DaoGetMapExecutor(this);
			}
		} else if (methodName.startsWith("count")) {
			String suffix = methodName.substring(5);
			if (suffix.startsWith("By")) {
				executor = new DaoCountByExecutor(this);
			} else {
				executor = new DaoCountExecutor(this);
			}
		} else if (methodName.startsWith("exist")) {
			executor = new DaoExistExecutor(this);
		} else if (methodName.startsWith("build")) {
			executor = new DaoBuildExecutor(this);
		}
		// A name matching no rule runs nothing, and the call returns null.
		if (executor == null) {
			daoExecutorCache.put(methodName, null);
			return null;
		}
		daoExecutorCache.put(methodName, executor);
		return executor.execute(domainIndex, method, params);
	}
	
}
