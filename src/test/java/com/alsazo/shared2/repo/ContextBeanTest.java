package com.alsazo.shared2.repo;

import static org.junit.Assert.*;

import org.junit.Test;

public class ContextBeanTest {

	private static String failure(boolean withTm, String pkg) {
		try {
			new Ctx("c", withTm, pkg).start().c.close();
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
}
