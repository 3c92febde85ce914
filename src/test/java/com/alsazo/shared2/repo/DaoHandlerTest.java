/*
 * Tests the core behaviour of a SysParamDao proxy in one shared context. A save fills id, entry
 * time and version, and each update raises the version by one. It also covers deletes that return
 * the removed entity, refusal of stale copies, merging a detached copy into the caller's session,
 * paging with an extra criteria callback, and the findBy, getBy and getMapBy forms. A failure
 * inside a caller's transaction rolls that transaction back. Proxies must give sane hashCode and
 * equals answers.
 */
package com.alsazo.shared2.repo;

import static com.alsazo.shared2.repo.Ctx.p;
import static org.junit.Assert.*;

import com.alsazo.common2.dto.Page;
import com.alsazo.shared2.dao.*;
import com.alsazo.shared2.domain.*;
import com.alsazo.shared2.hibernate.OrderSpec;
import com.alsazo.shared2.hibernate.OrderSpec.OrderType;
import java.util.*;
import org.hibernate.criterion.Restrictions;
import org.junit.*;
import org.springframework.transaction.UnexpectedRollbackException;

public class DaoHandlerTest {
	private static Ctx x;
	private static SysParamDao dao;

	@BeforeClass
	public static void start() {
		x = new Ctx("h", true, "com.alsazo.shared2.dao").start();
		dao = x.c.getBean("sysParamDao", SysParamDao.class);
	}

	@AfterClass
	public static void stop() {
		x.c.close();
	}

	@Test
	public void saveUpdateGetDelete() {
		SysParam s = dao.save(p(1, 1, "a"));
		assertNotNull(s.getId());
		assertNotNull(s.getEntryTime());
		long v = s.getVersion();
		s.setValue("b");
		// The returned entity and the stored row both carry the version raised by one.
		assertEquals(v + 1, dao.save(s).getVersion().longValue());
		assertEquals(v + 1, x.jdbc.queryForObject("select VERSION_ from t_sys_param where ID_ = ?", Long.class, s.getId()).longValue());
		assertEquals("b", dao.get(s.getId()).getValue());
		assertEquals("b", dao.delete(s.getId()).getValue());
		assertNull(dao.get(s.getId()));
		// A second delete of the same id finds nothing and returns null.
		assertNull(dao.delete(s.getId()));
		assertEquals(0, x.rows("t_sys_param where system_code = 1"));
	}

	@Test
	public void staleCopyIsRefused() {
		SysParam s = dao.save(p(5, 1, "a"));
		// old keeps the version from before the update, so saving it later is refused and the
		// stored value stays "b".
		SysParam old = dao.get(s.getId());
		s.setValue("b");
		dao.save(s);
		old.setValue("c");
		try {
			dao.save(old);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.toString(), e.toString().contains("Stale"));
		}
		assertEquals("b", dao.get(s.getId()).getValue());
	}

	@Test
	public void detachedCopyOfRowInCallersSessionIsMerged() {
		SysParam s = dao.save(p(7, 1, "a"));
		s.setValue("m");
		// The row is loaded into the transaction's session first, so saving the detached s merges
		// it and returns a different, managed instance.
		SysParam r = x.inTx(() -> {
			dao.get(s.getId());
			return dao.save(s);
		});
		assertNotSame(s, r);
		assertEquals(s.getVersion() + 1, r.getVersion().longValue());
		assertEquals(1, x.rows("t_sys_param where value = 'm' and VERSION_ = ?", r.getVersion()));
	}

	@Test
	public void pageFiltersOrdersAndCounts() {
		for (int code : new int[] { 3, 1, 2 }) {
			dao.save(p(2, code, "v"));
		}
		dao.save(p(3, 1, "v"));
		Page<SysParam> pg = dao.page(new Page<SysParam>(2, 1), p(2, null, null), OrderSpec.create("paramCode", OrderType.Descending),
			(c, f, o) -> c.add(Restrictions.ne("paramCode", 2)));
		assertEquals(2, pg.getRecords());
		assertEquals(2, pg.getTotal());
		assertEquals(1, pg.getData().size());
		assertEquals(Integer.valueOf(1), pg.getData().get(0).getParamCode());
		// Without a page, every match comes back on one page: 3 rows, a total of 1.
		pg = dao.page(null, p(2, null, null), null, null);
		assertEquals(3, pg.getData().size());
		assertEquals(1, pg.getTotal());
	}

	@Test
	public void findGetAndMapBy() {
		dao.save(p(4, 1, "a"));
		dao.save(p(4, 2, "b"));
		assertEquals(2, dao.findBySystemCode(4).size());
		assertEquals("b", dao.getBySystemCodeAndParamCode(4, 2).getValue());
		assertNull(dao.getBySystemCodeAndParamCode(4, 9));
		Map<Integer, SysParam> m = dao.getMapBySystemCode(4);
		// The map is keyed by systemCode, so both rows collapse onto the single key 4.
		assertEquals(Collections.singleton(4), m.keySet());
	}

	@Test
	public void failureInCallersTransactionRollsItBack() {
		try {
			x.inTx(() -> {
				dao.save(p(6, 1, "ok"));
				try {
					// Catching the failure does not save the outer transaction. Its commit throws
					// UnexpectedRollbackException, and the "ok" row is not kept.
					dao.save(p(null, 2, "bad"));
					fail();
				} catch (RuntimeException expected) {
				}
				return null;
			});
			fail();
		} catch (UnexpectedRollbackException expected) {
		}
		assertEquals(0, x.rows("t_sys_param where system_code = 6"));
	}

	@Test
	public void auditDaoSaves() {
		Audit a = new Audit();
		a.setAction("X");
		Audit s = x.c.getBean("auditDao", AuditDao.class).save(a);
		assertNotNull(s.getId());
		assertEquals(1, x.rows("t_audit where ID_ = ? and action = 'X'", s.getId()));
	}

	@Test
	public void proxiesAnswerHashCodeAndEquals() throws Exception {
		ServiceHandler h = new ServiceHandler();
		h.setServiceClass(com.alsazo.shared2.repo.svc.SysParamService.class);
		h.afterPropertiesSet();
		Object svc = h.getObject();
		// The set holds dao twice, so it keeps 2 elements only if the proxy's hashCode and equals
		// are consistent.
		Set<Object> set = new HashSet<Object>(Arrays.asList(dao, dao, svc));
		assertEquals(2, set.size());
		assertTrue(set.contains(dao) && dao.equals(dao) && !dao.equals(svc) && svc.equals(svc));
	}
}
