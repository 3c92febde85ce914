/*
 * Describes one persistence group for ContextBean: a session factory and a transaction manager,
 * each given either as an object or as a bean id. ContextBean prefers a set object and looks up
 * the id only when the object is null; at least one of each pair is required, otherwise startup
 * fails.
 */
package com.alsazo.shared2.bean;

import org.springframework.dao.support.PersistenceExceptionTranslator;
import org.springframework.transaction.PlatformTransactionManager;

public class TrxMgrSessionBean {
    
    private PersistenceExceptionTranslator sessionFactory;
    private PlatformTransactionManager transactionManager;
    /**
     * Looked up by name in the application context, with a retry under the "&" prefix when the
     * plain bean is not a PersistenceExceptionTranslator.
     */
    private String sessionFactoryId;
    /**
     * Resolved like sessionFactoryId, except the "&" bean is passed through ReflectionUtil with
     * "object" before use.
     */
    private String transactionManagerId;

    public PersistenceExceptionTranslator getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(PersistenceExceptionTranslator sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public String getSessionFactoryId() {
        return sessionFactoryId;
    }

    public void setSessionFactoryId(String sessionFactoryId) {
        this.sessionFactoryId = sessionFactoryId;
    }

    public String getTransactionManagerId() {
        return transactionManagerId;
    }

    public void setTransactionManagerId(String transactionManagerId) {
        this.transactionManagerId = transactionManagerId;
    }

    @Override
    public String toString() {
        return "TrxMgrSessionBean ["
                + "sessionFactory=" + sessionFactory
                + ", transactionManager=" + transactionManager
                + ", sessionFactoryId=" + sessionFactoryId
                + ", transactionManagerId=" + transactionManagerId
                + "]";
    }
    
}
