/*
 * Builds real application contexts on separate in-memory H2 databases to test service proxies made
 * from interfaces that ContextBean finds by package scan. A service method runs the DAO method
 * with its own name or alias, inside a transaction that commits on success. Results can be mapped
 * into DTOs and back. A DAO failure rolls the whole service call back and reaches the caller as
 * the original exception type. A scanned service class that is not an interface must make context
 * refresh fail.
 */
package com.alsazo.shared2.repo;

import static org.junit.Assert.*;

import com.alsazo.common2.dto.Page;
import com.alsazo.shared2.bean.ContextBean;
import com.alsazo.shared2.bean.TrxMgrSessionBean;
import com.alsazo.shared2.domain.Audit;
import com.alsazo.shared2.domain.SysParam;
import com.alsazo.shared2.repo.svc.SysParamService;
import com.alsazo.shared2.repo.svc.SysParamService.Dto;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.*;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.orm.hibernate4.LocalSessionFactoryBean;

public class ServiceHandlerTest {

	/**
	 * Each context gets a fresh database name (svc1, svc2, ...), so contexts built by different
	 * tests never share tables.
	 */
	private static final AtomicInteger DB = new AtomicInteger();
	private static GenericApplicationContext ctx;
	private static SysParamService svc;
	private static JdbcTemplate jdbc;

	/**
	 * Registers a data source, a session factory for Audit and SysParam, a transaction manager,
	 * and a ContextBean. The ContextBean gets the scan packages and one TrxMgrSessionBean that
	 * names the other two beans by id. Scan errors therefore surface from refresh().
	 */
	static GenericApplicationContext context(String... packages) {
		GenericApplicationContext c = new GenericApplicationContext();
		c.registerBeanDefinition("dataSource", BeanDefinitionBuilder.genericBeanDefinition(DriverManagerDataSource.class)
			.addPropertyValue("driverClassName", "org.h2.Driver").addPropertyValue("username", "sa")
			.addPropertyValue("url", "jdbc:h2:mem:svc" + DB.incrementAndGet() + ";DB_CLOSE_DELAY=-1").getBeanDefinition());
		Properties hp = new Properties();
		hp.put("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
		// Hibernate creates the tables when the session factory starts, so no schema script is
		// needed.
		hp.put("hibernate.hbm2ddl.auto", "create");
		c.registerBeanDefinition("sessionFactory", BeanDefinitionBuilder.genericBeanDefinition(LocalSessionFactoryBean.class)
			.addPropertyReference("dataSource", "dataSource").addPropertyValue("hibernateProperties", hp)
			.addPropertyValue("annotatedClasses", new Class<?>[] { Audit.class, SysParam.class }).getBeanDefinition());
		c.registerBeanDefinition("transactionManager", BeanDefinitionBuilder.genericBeanDefinition(HibernateTransactionManager.class)
			.addPropertyReference("sessionFactory", "sessionFactory").getBeanDefinition());
		TrxMgrSessionBean tm = new TrxMgrSessionBean();
		tm.setSessionFactoryId("sessionFactory");
		tm.setTransactionManagerId("transactionManager");
		c.registerBeanDefinition("contextBean", BeanDefinitionBuilder.genericBeanDefinition(ContextBean.class)
			.addPropertyValue("packages", new ArrayList<String>(Arrays.asList(packages))).addPropertyValue("useSimpleName", true)
			.addPropertyValue("trxMgrSession", new ArrayList<TrxMgrSessionBean>(Collections.singletonList(tm))).getBeanDefinition());
		c.refresh();
		return c;
	}

	@BeforeClass
	public static void start() {
		ctx = context("com.alsazo.shared2.dao", "com.alsazo.shared2.repo.svc");
		svc = ctx.getBean("sysParamService", SysParamService.class);
		// Reads through plain JDBC outside any service transaction, so a row seen here has been
		// committed.
		jdbc = new JdbcTemplate(ctx.getBean(javax.sql.DataSource.class));
	}

	@AfterClass
	public static void stop() {
		ctx.close();
	}

	private static SysParam param(Integer system, Integer code, String value) {
		SysParam p = new SysParam();
		p.setSystemCode(system);
		p.setParamCode(code);
		p.setValue(value);
		return p;
	}

	@Test
	public void unannotatedMethodRunsTheDaoMethodOfItsNameAndCommits() {
		SysParam saved = svc.save(param(100, 1, "a"));
		assertNotNull(saved.getId());
		assertEquals("a", jdbc.queryForObject("select value from t_sys_param where ID_ = ?", String.class, saved.getId()));
	}

	@Test
	public void aliasRunsTheDaoMethodOfThatName() {
		svc.save(param(101, 1, "x"));
		SysParam p = svc.save(param(101, 2, "y"));
		// one is an alias for a DAO lookup by system and param code, so it returns the row saved
		// as code 2.
		assertEquals(p.getId(), svc.one(101, 2).getId());
	}

	@Test
	public void invokerRunsWithTheSessionOfTheTransaction() {
		svc.save(param(102, 1, "a"));
		svc.save(param(102, 2, "b"));
		// The count comes back as a Number whose exact type is not asserted.
		assertEquals(2L, ((Number)svc.count(102)).longValue());
	}

	@Test
	public void mapperTurnsSingleListMapAndPageIntoDtos() {
		SysParam a = svc.save(param(103, 1, "a"));
		svc.save(param(103, 2, "b"));
		Dto one = svc.dto(a.getId());
		assertEquals(a.getId(), one.id);
		assertEquals("a", one.value);
		List<Dto> list = svc.dtoList(103);
		assertEquals(2, list.size());
		assertTrue(list.get(0) instanceof Dto);
		Map<Integer, Dto> map = svc.dtoMap(103);
		assertEquals(Collections.singleton(103), map.keySet());
		assertEquals(Integer.valueOf(103), ((Dto)(Object)map.get(103)).code);
		// The page is passed in as SysParam and comes back as Dto. Page 1 of size 1 holds one of
		// the 2 matching rows.
		Page<Dto> page = svc.dtoPage(new Page<SysParam>(1, 1), param(103, null, null), null, null);
		assertEquals(2, page.getRecords());
		assertEquals(1, page.getData().size());
		assertEquals(Integer.valueOf(103), ((Dto)page.getData().get(0)).code);
	}

	@Test
	public void mapperWithToDomainTurnsDtosIntoDomains() {
		svc.save(param(104, 1, "a"));
		List<SysParam> list = svc.domains(104);
		assertEquals(1, list.size());
		assertEquals("a", list.get(0).getValue());
	}

	@Test
	public void daoErrorRollsBackAndReachesTheCallerUnwrapped() {
		try {
			svc.save(param(null, 1, "bad"));
			fail();
		} catch (RuntimeException e) {
			// The exception is the DAO's own Hibernate or Spring type, not a proxy wrapper.
			assertTrue(e.getClass().getName(), e.getClass().getName().startsWith("org.hibernate.") || e.getClass().getName().startsWith("org.springframework."));
		}
		try {
			// The first save succeeds inside the same service transaction, and the assertion on
			// system 105 below checks that it is rolled back too.
			svc.saveBoth(param(105, 1, "first"), param(null, 2, "second"));
			fail();
		} catch (RuntimeException e) {
			assertFalse(e.getClass().getName(), e.getClass().getName().startsWith("java.lang.reflect."));
		}
		assertEquals(0, jdbc.queryForObject("select count(*) from t_sys_param where system_code = 105", Integer.class).intValue());
	}

	@Test
	public void serviceClassThatIsNotAnInterfaceStopsTheContext() {
		try {
			// context() throws from refresh(), so close() and fail() are reached only if the scan
			// is wrongly accepted.
			context("com.alsazo.shared2.repo.badsvc").close();
			fail();
		} catch (Exception e) {
			Throwable t = e;
			// Refresh wraps the cause in bean creation exceptions, so the loop walks to the
			// innermost one to read its message.
			while (t.getCause() != null) {
				t = t.getCause();
			}
			assertEquals("Service is not an interface, for: com.alsazo.shared2.repo.badsvc.NotAnInterfaceService", t.getMessage());
		}
	}
}
