/*
 * Turns annotated classes into Spring singletons while the context starts up. Spring calls
 * setApplicationContext before afterPropertiesSet, so the context and properties are ready when
 * registration runs. afterPropertiesSet first maps every Hibernate-mapped entity class name to its
 * group's configuration, session factory and transaction manager. It then walks the candidate
 * classes: formatter classes go to FormatterUtil, DAO classes get a DaoHandler wired from that
 * map, and service classes get a ServiceHandler. Each handler's product is registered under a
 * derived id, and handlers keep a reference back to this bean for its getBean and getProperty
 * lookups.
 */
package com.alsazo.shared2.bean;

import com.alsazo.common2.annotation.IdhDao;
import com.alsazo.common2.annotation.IdhFormatter;
import com.alsazo.common2.annotation.IdhService;
import com.alsazo.common2.finder.ClassFinder;
import com.alsazo.common2.formatter.FormatterUtil;
import com.alsazo.common2.util.ReflectionUtil;
import com.alsazo.shared2.repo.DaoHandler;
import com.alsazo.shared2.repo.ServiceHandler;
import com.alsazo.shared2.service.CacheService;
import com.alsazo.shared2.service.LogService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.PersistentClass;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.support.PersistenceExceptionTranslator;
import org.springframework.transaction.PlatformTransactionManager;

public class ContextBean implements ApplicationContextAware, BeanFactoryPostProcessor, InitializingBean {
        
    private ApplicationContext applicationContext;
    /**
     * Starts empty, so getProperty still answers (null or the default) when no
     * PropertiesFactoryBean could be loaded.
     */
    private Properties properties = new Properties();
    
    private List<Class<?>> classes;
    private List<String> packages;
    private Boolean useSimpleName;
    private List<TrxMgrSessionBean> trxMgrSession;
    private CacheService cacheService;
    private LogService logService;
        
    public ContextBean() {
    }

    public void setClasses(List<Class<?>> classes) {
        this.classes = classes;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }

    public void setUseSimpleName(Boolean useSimpleName) {
        this.useSimpleName = useSimpleName;
    }

    public void setTrxMgrSession(List<TrxMgrSessionBean> trxMgrSession) {
        this.trxMgrSession = trxMgrSession;
    }
    
    public void setCacheService(CacheService cacheService) {
        this.cacheService = cacheService;
    }
    
    public void setLogService(LogService logService) {
        this.logService = logService;
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        try {
            PropertiesFactoryBean bean = applicationContext.getBean(PropertiesFactoryBean.class);
            properties = bean.getObject();
        } catch (Exception e) {}
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // do nothing
    }
    
    @Override
    public void afterPropertiesSet() throws Exception {
        
        if (trxMgrSession == null || trxMgrSession.size() == 0) {
            throw new Exception("Property 'trxMgrSession' is required");
        }
        
        if (useSimpleName == null) {
            useSimpleName = false;
        }
        
        // Keyed by entity class name; if two groups map the same entity, the later group
        // overwrites the earlier entry.
        Map<String, DaoHandlerProperty> mapDomainToDaoHandlerProperty = new HashMap<String, DaoHandlerProperty>();
        
        while (!trxMgrSession.isEmpty()) {
            TrxMgrSessionBean bean = trxMgrSession.remove(0);
            
            // Session Factory
            Object oSessionFactory = bean.getSessionFactory();
            if (oSessionFactory != null && !(oSessionFactory instanceof PersistenceExceptionTranslator)) {
                oSessionFactory = null;
            }            
            // Only an id given: the named bean is fetched, and if it is not a translator the "&"
            // prefix asks Spring for the factory bean itself. For example, id "sf" is retried as
            // "&sf".
            if (oSessionFactory == null && bean.getSessionFactoryId() != null) {
                oSessionFactory = applicationContext.getBean(bean.getSessionFactoryId());
                if (!(oSessionFactory instanceof PersistenceExceptionTranslator)) {
                    oSessionFactory = applicationContext.getBean("&" + bean.getSessionFactoryId());
                }
            }            
            if (oSessionFactory == null || !(oSessionFactory instanceof PersistenceExceptionTranslator)) {
                throw new Exception("Property 'sessionFactory' or 'sessionFactoryId' is not valid or required for list of 'trxMgrSession'");
            }
            PersistenceExceptionTranslator sessionFactory = (PersistenceExceptionTranslator) oSessionFactory;
            
            // Transaction Manager
            PlatformTransactionManager transactionManager = bean.getTransactionManager();            
            if (transactionManager == null && bean.getTransactionManagerId() != null) {
                Object oTransactionManager = applicationContext.getBean(bean.getTransactionManagerId());
                if (!(oTransactionManager instanceof PlatformTransactionManager)) {
                    // The factory bean is fetched with "&" and then passed through ReflectionUtil
                    // with "object"; a result that is not a PlatformTransactionManager fails the
                    // cast on the next line with ClassCastException.
                    oTransactionManager = applicationContext.getBean("&" + bean.getTransactionManagerId());
                    oTransactionManager = ReflectionUtil.invokeFieldForMethodGetOrIs(oTransactionManager, "object");
                }
                transactionManager = (PlatformTransactionManager) oTransactionManager;
            }
            // Only null is checked here; an id naming no bean has already thrown from getBean.
            if (transactionManager == null) {
                throw new Exception("Property 'transactionManager' or 'transactionManagerId' is not valid or required for list of 'trxMgrSession'");
            }
            
            // The Hibernate Configuration is read reflectively from the resolved session factory
            // object, and its class mappings list the entities this group serves.
            Configuration configuration = (Configuration) ReflectionUtil.invokeFieldForMethodGetOrIs(sessionFactory, "configuration");
            Iterator<PersistentClass> iter = configuration.getClassMappings();
            while (iter.hasNext()) {
                PersistentClass persistentClass = iter.next();
                // One DaoHandlerProperty is created per entity, but all entities of a group share
                // the same configuration, session factory and transaction manager.
                DaoHandlerProperty daoHandlerProperty = new DaoHandlerProperty();
                daoHandlerProperty.configuration = configuration;
                daoHandlerProperty.sessionFactory = (SessionFactory) ReflectionUtil.invokeFieldForMethodGetOrIs(sessionFactory, "object");
                daoHandlerProperty.transactionManager = transactionManager;
                mapDomainToDaoHandlerProperty.put(persistentClass.getClassName(), daoHandlerProperty);
            }
        }
        
        // Daftar class
        List<Class<?>> candidate = new ArrayList<Class<?>>();
        
        // daftar class dari setClasses
        if (classes != null) {
            while (!classes.isEmpty()) {
                // The contains check keeps the first occurrence and the given order; it costs a
                // linear scan per class.
                Class<?> clazz = classes.remove(0);
                if (!candidate.contains(clazz)) {
                    candidate.add(clazz);
                }
            }
        }
        
        // daftar class dari setPackages
        if (packages != null) {
            while (!packages.isEmpty()) {
                // The scan receives the three annotation types; its results are merged with the
                // same duplicate check, after any explicitly listed classes.
                List<Class<?>> list = ClassFinder.find(
                    packages.remove(0), 
                    new Class[] {IdhDao.class, IdhFormatter.class, IdhService.class}
                );
                while (!list.isEmpty()) {
                    Class<?> clazz = list.remove(0);
                    if (!candidate.contains(clazz)) {
                        candidate.add(clazz);
                    }                       
                }
            }
        }
        
        // Urutkan berdasarkan keberadaan anotasi @IdhDao
        Collections.sort(candidate, new Comparator<Class<?>>() {
            @Override
            public int compare(Class<?> o1, Class<?> o2) {
                return ((o1.getAnnotation(IdhDao.class) != null) ? 0 : 1) - ((o2.getAnnotation(IdhDao.class) != null) ? 0 : 1);
            }
        });
        
        // beanfactory
        Method mtd = applicationContext.getClass().getMethod("getBeanFactory");
        ConfigurableListableBeanFactory factory = (ConfigurableListableBeanFactory) mtd.invoke(applicationContext);
        
        while (!candidate.isEmpty()) {
            
            Class<?> clazz = candidate.remove(0);
            
            // Formatter
            if (clazz.getAnnotation(IdhFormatter.class) != null) {
                FormatterUtil.getClassFormatter(clazz);
                continue;
            }
            
            // Dao
            if (clazz.getAnnotation(IdhDao.class) != null) {
                IdhDao idhDao = clazz.getAnnotation(IdhDao.class);
                Class<?> domainClass = idhDao.domainClass();
                // The DAO's domain class must be mapped by one of the trxMgrSession groups,
                // otherwise startup fails here.
                DaoHandlerProperty daoHandlerProperty = mapDomainToDaoHandlerProperty.get(domainClass.getName());
                if (daoHandlerProperty == null) {
                    throw new Exception("Cannot found DaoHandlerProperty for domain: " + domainClass.getName());
                }
                DaoHandler daoHandler = new DaoHandler();
                daoHandler.setCacheService(cacheService);
                daoHandler.setConfiguration(daoHandlerProperty.configuration);                
                daoHandler.setContextBean(this);
                daoHandler.setDaoClass(clazz);
                daoHandler.setLogService(logService);
                daoHandler.setSessionFactory(daoHandlerProperty.sessionFactory);
                daoHandler.setTransactionManager(daoHandlerProperty.transactionManager);
                daoHandler.afterPropertiesSet();
                String daoName = idhDao.name().trim();
                String id;
                if (idhDao.name().length() != 0) {
                    id = daoName;
                } else if (useSimpleName) {
                    id = clazz.getSimpleName();
                    id = id.substring(0, 1).toLowerCase() + id.substring(1);    
                } else {
                    id = clazz.getName();
                }
                // containsBean also sees beans defined elsewhere in the context, so a clash with
                // any existing bean name is rejected, not only with earlier DAOs.
                if (factory.containsBean(id)) {
                    throw new Exception("Duplicate @IdhDao entry for id: " + id);
                }
                // The registered singleton is the handler's product, not the DaoHandler itself.
                factory.registerSingleton(id, daoHandler.getObject());
                continue;
            }
            
            // Service
            if (clazz.getAnnotation(IdhService.class) != null) {                
                // Unlike DAOs, services receive no cache service, session factory or transaction
                // manager.
                ServiceHandler srvHandler = new ServiceHandler();
                srvHandler.setContextBean(this);
                srvHandler.setLogService(logService);
                srvHandler.setServiceClass(clazz);
                srvHandler.afterPropertiesSet();
                IdhService idhService = clazz.getAnnotation(IdhService.class);
                String serviceName = idhService.name().trim();
                String id;
                // Here the trimmed name is tested, so a blank name falls through to the derived
                // id.
                if (serviceName.length() != 0) {
                    id = serviceName;
                } else if (useSimpleName) {
                    id = clazz.getSimpleName();
                    id = id.substring(0, 1).toLowerCase() + id.substring(1);    
                } else {
                    id = clazz.getName();
                }
                if (factory.containsBean(id)) {
                    throw new Exception("Duplicate @IdhService entry for id: " + id);
                }
                factory.registerSingleton(id, srvHandler.getObject());
                continue;
            }
        }
    }
        
    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////  PUBLIC METHOD /////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    public <T> T getBean(Class<T> requiredType) {
        return applicationContext.getBean(requiredType);
    }
    
    /**
     * Unchecked cast: a mismatch between the bean and the caller's T surfaces as
     * ClassCastException at the caller's assignment.
     */
    public <T> T getBean(String name) {
        return (T) applicationContext.getBean(name);
    }
    
    public String getProperty(String key) {
        // Null when the key is absent or no properties were loaded.
        return properties.getProperty(key);
    }
    
    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
        
    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////  PRIVATE CLASS /////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    private class DaoHandlerProperty {
        private PlatformTransactionManager transactionManager;
        private Configuration configuration;
        private SessionFactory sessionFactory;
    }
    
}
