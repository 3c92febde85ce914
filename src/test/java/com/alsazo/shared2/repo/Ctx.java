/*
 * Builds a GenericApplicationContext from bean definitions only; nothing is created until start
 * refreshes it. Callers may therefore still edit definitions between the constructor and start, as
 * ContextBeanTest does. jdbc, inTx and rows work only after start, since jdbc is null before it.
 */
package com.alsazo.shared2.repo;

import com.alsazo.shared2.bean.ContextBean;
import com.alsazo.shared2.bean.TrxMgrSessionBean;
import com.alsazo.shared2.domain.*;
import java.util.*;
import java.util.concurrent.Callable;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate4.*;
import org.springframework.transaction.support.TransactionTemplate;

/** Compact context of the DAO tests: H2, Hibernate, idh.domain.index=2, ContextBean. */
class Ctx {
	final GenericApplicationContext c = new GenericApplicationContext();
	JdbcTemplate jdbc;

	Ctx(String db, boolean withTm, String... packages) {
		c.registerBeanDefinition("ds", BeanDefinitionBuilder.genericBeanDefinition(DriverManagerDataSource.class)
			.addPropertyValue("driverClassName", "org.h2.Driver").addPropertyValue("username", "sa")
			.addPropertyValue("url", "jdbc:h2:mem:" + db + System.nanoTime() + ";DB_CLOSE_DELAY=-1").getBeanDefinition());
		Properties hp = new Properties();
		hp.put("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
		// Creates the Audit and SysParam tables when the session factory starts.
		hp.put("hibernate.hbm2ddl.auto", "create");
		c.registerBeanDefinition("sf", BeanDefinitionBuilder.genericBeanDefinition(LocalSessionFactoryBean.class)
			.addPropertyReference("dataSource", "ds").addPropertyValue("hibernateProperties", hp)
			.addPropertyValue("annotatedClasses", new Class<?>[] { Audit.class, SysParam.class }).getBeanDefinition());
		c.registerBeanDefinition("tm", BeanDefinitionBuilder.genericBeanDefinition(HibernateTransactionManager.class)
			.addPropertyReference("sessionFactory", "sf").getBeanDefinition());
		Properties ip = new Properties();
		ip.put("idh.domain.index", "2");
		c.registerBeanDefinition("idh", BeanDefinitionBuilder.genericBeanDefinition(PropertiesFactoryBean.class)
			.addPropertyValue("properties", ip).getBeanDefinition());
		// Pairs the bean ids "sf" and "tm". It is added only when withTm is set, so
		// ContextBeanTest can start a context without it.
		TrxMgrSessionBean tm = new TrxMgrSessionBean();
		tm.setSessionFactoryId("sf");
		tm.setTransactionManagerId("tm");
		BeanDefinitionBuilder b = BeanDefinitionBuilder.genericBeanDefinition(ContextBean.class)
			.addPropertyValue("packages", new ArrayList<String>(Arrays.asList(packages))).addPropertyValue("useSimpleName", true);
		if (withTm) {
			b.addPropertyValue("trxMgrSession", new ArrayList<TrxMgrSessionBean>(Collections.singletonList(tm)));
		}
		c.registerBeanDefinition("contextBean", b.getBeanDefinition());
	}

	Ctx start() {
		c.refresh();
		jdbc = new JdbcTemplate(c.getBean(javax.sql.DataSource.class));
		return this;
	}

	<T> T inTx(Callable<T> work) {
		// Checked exceptions from work are wrapped in RuntimeException, which makes
		// TransactionTemplate roll back and rethrow.
		return new TransactionTemplate(c.getBean(HibernateTransactionManager.class)).execute(s -> {
			try {
				return work.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	int rows(String sql, Object... args) {
		// sql is the text after "from", e.g. rows("t_sys_param where system_code = ?", 5); the
		// args bind its placeholders.
		return jdbc.queryForObject("select count(*) from " + sql, Integer.class, args);
	}

	/**
	 * Builds an unsaved SysParam with no id.
	 */
	static SysParam p(Integer system, Integer code, String value) {
		SysParam p = new SysParam();
		p.setSystemCode(system);
		p.setParamCode(code);
		p.setValue(value);
		return p;
	}
}
