/*
 * Boots Ctx contexts with faulty ContextBean settings and compares the innermost cause's message
 * of the startup failure.
 */
package com.alsazo.shared2.repo;

import static org.junit.Assert.*;

import com.alsazo.shared2.repo.dao.dup.XOneDao;
import com.alsazo.shared2.repo.dao.dup.XService;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class ContextBeanTest {

	private static String failure(boolean withTm, String pkg) {
		return failure(new Ctx("c", withTm, pkg));
	}

	/**
	 * fail() throws AssertionError, an Error that the Exception catch does not take, so a context
	 * that starts makes the test fail.
	 */
	private static String failure(Ctx ctx) {
		try {
			ctx.start().c.close();
			fail();
			return null;
		} catch (Exception e) {
			Throwable t = e;
			while (t.getCause() != null) {
				t = t.getCause();
			}
			return t.getMessage();
		}
	}

	@Test
	public void missingTrxMgrSession() {
		assertEquals("Property 'trxMgrSession' is required", failure(false, "com.alsazo.shared2.dao"));
	}

	@Test
	public void daoOfUnmappedDomain() {
		assertEquals("Cannot found DaoHandlerProperty for domain: com.alsazo.shared2.domain.Contact",
			failure(true, "com.alsazo.shared2.repo.dao.unmapped"));
	}

	@Test
	public void duplicateDaoName() {
		assertEquals("Duplicate @IdhDao entry for id: x", failure(true, "com.alsazo.shared2.repo.dao.dup"));
	}

	@Test
	public void daosAreRegisteredBeforeServices() {
		// No packages are scanned; the classes list puts the service before the DAO. Because the
		// clash is reported against the service, the DAO named x was registered first despite the
		// list order.
		Ctx ctx = new Ctx("c", true);
		ctx.c.getBeanDefinition("contextBean").getPropertyValues().add("classes",
			new ArrayList<Class<?>>(Arrays.asList(XService.class, XOneDao.class)));
		assertEquals("Duplicate @IdhService entry for id: x", failure(ctx));
	}
}
