/*
 * Checks that CacheServiceImpl removals and clears travel over a JMS topic on an in-memory
 * ActiveMQ broker and come back through CacheDestroyerListener, which then empties the cache. The
 * listener container must be registered before any cache call, because a topic delivers only to
 * subscribers already present.
 */
package com.alsazo.shared2.jms;

import static org.junit.Assert.*;

import com.alsazo.shared2.bean.CacheGroupBean;
import com.alsazo.shared2.service.impl.CacheServiceImpl;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.After;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

public class CacheDestroyerTest {

	BrokerService broker;
	DefaultMessageListenerContainer dmlc;

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds. It returns the last check's result so the
	 * caller can assert on it.
	 */
	static boolean until(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 200 && !c.call(); i++) Thread.sleep(50);
		return c.call();
	}

	@After
	public void stop() throws Exception {
		// Either may still be null if the test failed early; the container is shut down before the
		// broker it listens on.
		if (dmlc != null) dmlc.shutdown();
		if (broker != null) broker.stop();
	}

	@Test
	public void removeAndClearThroughListener() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("cdt");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("vm://cdt?broker.persistent=false&broker.useJmx=false");
		// ActiveMQ deserializes object message bodies only from trusted packages; java.lang and
		// java.util are listed here.
		cf.setTrustedPackages(Arrays.asList("java.lang", "java.util"));
		ActiveMQTopic topic = new ActiveMQTopic("idh.cache.destroyer");
		JmsTemplate jt = new JmsTemplate(cf);
		jt.setPubSubDomain(true);
		jt.setDefaultDestination(topic);
		CacheDestroyerSender snd = new CacheDestroyerSender();
		snd.setJmsTemplate(jt);
		final CacheServiceImpl s = new CacheServiceImpl();
		s.setGroupMap(Collections.singletonMap("jg", new CacheGroupBean()));
		s.setCacheDestroyerSender(snd);
		s.afterPropertiesSet();
		CacheDestroyerListener l = new CacheDestroyerListener();
		l.setCacheService(s);
		dmlc = new DefaultMessageListenerContainer();
		dmlc.setConnectionFactory(cf);
		dmlc.setDestination(topic);
		dmlc.setPubSubDomain(true);
		dmlc.setMessageListener(l);
		dmlc.afterPropertiesSet();
		dmlc.start();
		assertTrue(until(() -> dmlc.isRegisteredWithDestination()));

		// The supplier loads the value on a miss, so both keys are cached before the removal.
		s.get("jg", "a", () -> "A");
		s.get("jg", "b", () -> "B");
		s.remove("jg", "a");
		// Removal arrives asynchronously through the listener, so it is polled; the lookup without
		// a loader returns null once the entry is gone.
		assertTrue(until(() -> s.get("jg", "a") == null));
		// Removing "a" must leave "b" in place.
		assertEquals("B", s.get("jg", "b"));
		s.clear("jg");
		assertTrue(until(() -> s.get("jg", "b") == null));
	}
}
