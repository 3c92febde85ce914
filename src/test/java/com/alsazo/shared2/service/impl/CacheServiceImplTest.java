/*
 * Tests CacheServiceImpl with one registered group per test. Each loader Callable increments the
 * counter n, so n counts cache misses. Each test asserts how many times loading ran under repeated
 * keys, null results, failures, a group size limit and an age limit. It also checks that an
 * unknown group is refused and that remove and clear drop entries.
 */
package com.alsazo.shared2.service.impl;

import static org.junit.Assert.*;

import com.alsazo.shared2.bean.CacheGroupBean;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class CacheServiceImplTest {

	/**
	 * JUnit builds a new test instance for each test method, so n starts at zero in every test.
	 */
	final AtomicInteger n = new AtomicInteger();

	Callable<String> c(final String v) {
		return () -> { n.incrementAndGet(); return v; };
	}

	/**
	 * Registers only group g. A null limit leaves the group's limit unset. afterPropertiesSet runs
	 * before the service is returned so the group is ready before any get.
	 */
	static CacheServiceImpl svc(String g, Integer limit) throws Exception {
		CacheGroupBean b = new CacheGroupBean();
		b.setLimit(limit);
		CacheServiceImpl s = new CacheServiceImpl();
		s.setGroupMap(Collections.singletonMap(g, b));
		s.afterPropertiesSet();
		return s;
	}

	@Test
	public void loaderRunsOnceThenCached() throws Exception {
		CacheServiceImpl s = svc("c1", null);
		assertEquals("v", s.get("c1", "k", c("v")));
		// The second loader "w" never runs, because the key already holds "v".
		assertEquals("v", s.get("c1", "k", c("w")));
		assertEquals(1, n.get());
	}

	@Test
	public void nullCachedOnlyWhenAllowed() throws Exception {
		CacheServiceImpl s = svc("c2", null);
		for (int i = 0; i < 2; i++) {
			assertNull(s.get("c2", "no", c(null), false));
			assertNull(s.get("c2", "yes", c(null), true));
		}
		// Over two rounds, key "no" loads both times because its null is not kept, while "yes"
		// loads once and then its null is served: 2 + 1 = 3.
		assertEquals(3, n.get());
	}

	@Test
	public void failedLoaderReachesCallerAndIsTriedAgain() throws Exception {
		CacheServiceImpl s = svc("c7", null);
		try {
			s.get("c7", "k", () -> { throw new java.io.IOException("down"); }, true);
			fail();
		} catch (RuntimeException e) {
			assertEquals("down", e.getCause().getMessage());
		}
		// The failed load stored nothing, so this loader runs and its value is returned.
		assertEquals("v", s.get("c7", "k", c("v"), true));
	}

	@Test
	public void groupLimitOverridesCall() throws Exception {
		// The group limit 1 wins over the call's 100. Trace: a misses (1); b misses and evicts a
		// (2); b hits; a misses again (3).
		CacheServiceImpl s = svc("c3", 1);
		s.get("c3", "a", c("A"), 100, 0);
		s.get("c3", "b", c("B"), 100, 0);
		s.get("c3", "b", c("B"), 100, 0);
		s.get("c3", "a", c("A"), 100, 0);
		assertEquals(3, n.get());
	}

	@Test
	public void ageExpires() throws Exception {
		CacheServiceImpl s = svc("c4", null);
		// With an age of 40 ms, the second call hits. After the 80 ms sleep the entry is older
		// than the limit, so the third call reloads, giving 2.
		s.get("c4", "a", c("A"), 0, 40);
		s.get("c4", "a", c("A"), 0, 40);
		Thread.sleep(80);
		s.get("c4", "a", c("A"), 0, 40);
		assertEquals(2, n.get());
	}

	@Test(expected = RuntimeException.class)
	public void unregisteredGroupRefused() throws Exception {
		// The key is looked up in "c5x" while only "c5" is registered.
		svc("c5", null).get("c5x", "k", c("v"));
	}

	@Test
	public void removeAndClear() throws Exception {
		CacheServiceImpl s = svc("c6", null);
		s.get("c6", "a", c("A"));
		s.get("c6", "b", c("B"));
		s.remove("c6", "a");
		// get without a loader returns null for a key not held.
		assertNull(s.get("c6", "a"));
		assertEquals("B", s.get("c6", "b"));
		s.clear("c6");
		assertNull(s.get("c6", "b"));
	}
}
