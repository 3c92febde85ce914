/*
 * Checks that a domain index sends an entity to its own indexed table, for example t_sys_param_2
 * or t_audit_1. The index is given either through DaoHandler.setDomainIndex, which lasts for one
 * DAO call, or as a DomainIndex argument. A null argument falls back to the index set on
 * DaoHandler. Saves, gets, paging, deletes, native SQL, optimistic locking, identity ids, audits
 * and the static DaoUtil helpers are each checked against the indexed table.
 */
package com.alsazo.shared2.repo;

import static com.alsazo.shared2.repo.Ctx.p;
import static org.junit.Assert.*;

import com.alsazo.common2.dto.Page;
import com.alsazo.shared2.dao.AuditDao;
import com.alsazo.shared2.domain.Audit;
import com.alsazo.shared2.domain.SysParam;
import com.alsazo.shared2.hibernate.*;
import com.alsazo.shared2.hibernate.OrderSpec.OrderType;
import com.alsazo.shared2.repo.dao.ok.ParamDao;
import com.alsazo.shared2.repo.lib.*;
import org.hibernate.*;
import org.junit.*;

public class DomainIndexTest {
	private static final DomainIndex I2 = new DomainIndex(2);
	private static final OrderSpec DESC = OrderSpec.create("paramCode", OrderType.Descending);
	private static Ctx x;
	private static ParamDao dao;

	@BeforeClass
	public static void start() {
		x = new Ctx("i", true, "com.alsazo.shared2.dao", "com.alsazo.shared2.repo.dao.ok").start();
		dao = x.c.getBean("paramDao", ParamDao.class);
	}

	@AfterClass
	public static void stop() {
		x.c.close();
	}

	/**
	 * Sets the index before every save, because it is gone after one call.
	 */
	private static SysParam save2(SysParam s) {
		DaoHandler.setDomainIndex(2);
		return dao.save(s);
	}

	@Test
	public void saveGetPageDeleteAtIndexTouchOnlyItsTable() throws Exception {
		SysParam s = save2(p(30, 1, "a"));
		String id = s.getId();
		assertNotNull(s.getEntryTime());
		assertEquals(1, x.rows("t_sys_param_2 where ID_ = ?", id));
		assertEquals(0, x.rows("t_sys_param where ID_ = ?", id) + x.rows("t_sys_param_1 where ID_ = ?", id));
		// Right after save2 the index has reset, so a plain get looks outside t_sys_param_2 and
		// finds nothing; index 0 misses it too.
		assertNull(dao.get(id));
		assertNull(dao.get(new DomainIndex(0), id));
		s.setValue("b");
		long v = s.getVersion();
		assertEquals(v + 1, save2(s).getVersion().longValue());
		assertEquals("b", x.jdbc.queryForObject("select value from t_sys_param_2 where ID_ = ? and VERSION_ = ?", String.class, id, v + 1));
		DaoHandler.setDomainIndex(2);
		// A null DomainIndex argument uses the index set just before, so the _2 row is found.
		assertEquals("b", dao.get(null, id).getValue());
		save2(p(30, 2, "c"));
		DaoHandler.setDomainIndex(2);
		assertTrue(((NativeSQL)dao.build(DaoBuildType.NATIVE_SQL, p(30, null, null), null)).getSql().contains(" from t_sys_param_2 this_"));
		// Saved without an index, this row stays out of t_sys_param_2, so the page below counts 2
		// records, not 3.
		dao.save(p(30, 3, "plain"));
		Page<SysParam> pg = dao.page(I2, new Page<SysParam>(2, 1), p(30, null, null), DESC);
		assertEquals(2, pg.getRecords());
		assertEquals(2, pg.getTotal());
		// Descending order gives codes 2 ("c") and 1 ("b"), so page 2 of size 1 holds "b".
		assertEquals("b", pg.getData().get(0).getValue());
		DaoHandler.setDomainIndex(2);
		assertEquals("b", dao.delete(id).getValue());
		assertEquals(0, x.rows("t_sys_param_2 where ID_ = ?", id));
		assertEquals(1, x.rows("t_sys_param_2 where system_code = 30"));
		// Audits of indexed rows record the class name with the "_2" suffix; the loop polls
		// because the audit is written later.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& x.rows("t_audit where action = 'DELETE' and class_name = ?", SysParam.class.getName() + "_2") == 0;) {
			Thread.sleep(50);
		}
		assertEquals(1, x.rows("t_audit where action = 'DELETE' and class_name = ?", SysParam.class.getName() + "_2"));
	}

	@Test
	public void newRowWithIdentityIdAtIndexGetsTheDatabasesId() {
		Audit a = new Audit();
		a.setAction("AT1");
		DaoHandler.setDomainIndex(1);
		// The audit id is taken from the database, and the row must land in t_audit_1, not
		// t_audit.
		Long id = x.c.getBean("auditDao", AuditDao.class).save(a).getId();
		assertEquals(1, x.rows("t_audit_1 where ID_ = ? and action = 'AT1'", id));
		assertEquals(0, x.rows("t_audit where action = 'AT1'"));
	}

	@Test
	public void staleCopyAtIndexIsRefused() {
		SysParam s = save2(p(32, 1, "a"));
		SysParam old = dao.get(I2, s.getId());
		s.setValue("b");
		save2(s);
		try {
			save2(old);
			fail();
		} catch (StaleObjectStateException expected) {
		}
		assertEquals("b", dao.get(I2, s.getId()).getValue());
	}

	@Test
	public void daoUtilReadsTheIndexedTableWithNativeClasses() {
		save2(p(31, 1, "a"));
		save2(p(31, 2, "b"));
		dao.save(p(31, 9, "plain"));
		x.inTx(() -> {
			Session s = x.c.getBean(SessionFactory.class).getCurrentSession();
			// Only the two indexed rows of system 31 count; the plain row of code 9 is in the base
			// table.
			assertEquals(2, DaoUtil.list(DaoUtil.createCriteria(s, SysParam.class, p(31, null, null), DESC, null), I2, SysParam.class).size());
			assertEquals(1, DaoUtil.list(DaoUtil.createCriteria(s, SysParam.class, p(31, null, null), DESC, null), I2).size());
			SysParam u = DaoUtil.uniqueResult(DaoUtil.createCriteria(s, SysParam.class, p(31, 2, null), null, null), I2, SysParam.class);
			assertEquals("b", u.getValue());
			// Positional parameters 0 and 1 bind the system and param codes, selecting the "a"
			// row.
			Query q = DaoUtil.createQuery(s, "from SysParam where systemCode = ? and paramCode = ?").setParameter(0, 31).setParameter(1, 1);
			assertEquals("a", DaoUtil.<SysParam>uniqueResult(q, I2, SysParam.class).getValue());
			// Page 1 of size 1 in descending order holds code 2 ("b") out of 2 records.
			Page<SysParam> pg = DaoUtil.page(new Page<SysParam>(1, 1), DaoUtil.createCriteria(s, SysParam.class, p(31, null, null), DESC, null), I2, SysParam.class);
			assertEquals(2, pg.getRecords());
			assertEquals("b", pg.getData().get(0).getValue());
			return null;
		});
	}
}
