/*
 * Exercises the methods a ParamDao proxy answers from their names and signatures. These include
 * id-keyed and property-keyed maps, find by example with ordering, the findBy, getBy, pageBy,
 * deleteBy and countBy families, exist, criteria and native SQL building, argument-bound queries,
 * an invoker, unknown names, and audit rows. One context is started for the whole class and shared
 * by every test, so each test works under its own system code (10 to 26) to keep its rows apart.
 * Whole-table figures are checked against x.rows instead of fixed numbers. Audit rows appear some
 * time after the call, so the audit tests poll t_audit for up to ten seconds.
 */
package com.alsazo.shared2.repo;

import static com.alsazo.shared2.repo.Ctx.p;
import static org.junit.Assert.*;

import com.alsazo.common2.dto.Page;
import com.alsazo.shared2.domain.SysParam;
import com.alsazo.shared2.hibernate.*;
import com.alsazo.shared2.hibernate.OrderSpec.OrderType;
import com.alsazo.shared2.repo.dao.ok.ParamDao;
import com.alsazo.shared2.repo.lib.DaoBuildType;
import java.util.*;
import org.hibernate.*;
import org.junit.*;

public class DaoExecutorsTest {
	private static Ctx x;
	private static ParamDao dao;

	@BeforeClass
	public static void start() {
		// start() returns the context, so x is ready before the bean lookup on the next line.
		x = new Ctx("e", true, "com.alsazo.shared2.dao", "com.alsazo.shared2.repo.dao.ok").start();
		dao = x.c.getBean("paramDao", ParamDao.class);
	}

	@AfterClass
	public static void stop() {
		x.c.close();
	}

	/**
	 * Saves one row per code under the given system code, with value "v" plus the code (code 9
	 * gives "v9"), and returns the generated ids in the same order as the codes.
	 */
	private static List<String> ids(int system, int... codes) {
		List<String> ids = new ArrayList<String>();
		for (int c : codes) {
			ids.add(dao.save(p(system, c, "v" + c)).getId());
		}
		return ids;
	}

	/**
	 * Keeps the iteration order of the collection, so order assertions can compare plain lists.
	 */
	private static List<Integer> codes(Collection<SysParam> l) {
		List<Integer> r = new ArrayList<Integer>();
		for (SysParam s : l) {
			r.add(s.getParamCode());
		}
		return r;
	}

	@Test
	public void getMapAndMapKeyByIdInArgumentOrder() {
		List<String> id = ids(10, 1, 2);
		// The unknown id "none" is dropped, and keys follow the argument order: id.get(1) comes
		// before id.get(0).
		Map<String, SysParam> m = dao.getMap(new Object[] { id.get(1), "none", id.get(0) });
		assertEquals(Arrays.asList(id.get(1), id.get(0)), new ArrayList<String>(m.keySet()));
		assertEquals(Integer.valueOf(2), m.get(id.get(1)).getParamCode());
		assertEquals(id.subList(0, 1), new ArrayList<String>(dao.map(id.get(0)).keySet()));
		// With no ids the result is an empty map, not a query over all rows.
		assertTrue(dao.map().isEmpty());
	}

	@Test
	public void mapByKeysByTheByPropertyWithArrayAsIn() {
		ids(11, 7, 8, 9);
		// An array argument acts as an IN list on paramCode, so code 8 of the same system is left
		// out.
		Map<Integer, SysParam> m = dao.mapByParamCode(new Integer[] { 7, 9 });
		assertEquals(new HashSet<Integer>(Arrays.asList(7, 9)), m.keySet());
		assertEquals("v9", m.get(9).getValue());
	}

	@Test
	public void findAllAndByExampleInOrder() {
		ids(12, 1, 3, 2);
		// Other tests write to the same table, so the expected size is read from the database
		// rather than fixed.
		assertEquals(x.rows("t_sys_param"), dao.find().size());
		// The example's null fields add no condition, so only system 12 matches; the descending
		// order turns the saved order 1,3,2 into 3,2,1.
		assertEquals(Arrays.asList(3, 2, 1), codes(dao.find(p(12, null, null), OrderSpec.create("paramCode", OrderType.Descending))));
	}

	@Test
	public void byValuesNullIsNullAndCollectionIsIn() {
		ids(13, 101);
		SysParam d = p(13, 102, "x");
		d.setDescription("d");
		dao.save(d);
		// A null argument becomes IS NULL, and rows from other tests also lack a description,
		// hence the SQL count.
		assertEquals(x.rows("t_sys_param where description is null"), dao.findByDescription(null).size());
		assertEquals(2, dao.findByParamCode(Arrays.asList(101, 102)).size());
	}

	@Test
	public void byErrors() {
		ids(14, 1, 2);
		// Two rows share system 14, so a unique lookup fails; an unknown property and too few
		// arguments both fail with IllegalArgumentException.
		fails(NonUniqueResultException.class, () -> dao.getBySystemCode(14));
		fails(IllegalArgumentException.class, () -> dao.findByColour("red"));
		fails(IllegalArgumentException.class, () -> dao.findBySystemCodeAndParamCode(14));
	}

	/**
	 * fail() throws an AssertionError, which is not a RuntimeException, so it escapes the catch
	 * and the test fails when nothing was thrown.
	 */
	private static void fails(Class<?> type, Runnable r) {
		try {
			r.run();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.toString(), type.isInstance(e));
		}
	}

	@Test
	public void pageBy() {
		ids(15, 1, 2, 3);
		// Three rows at two per page give two pages, and the second page holds one row.
		Page<SysParam> pg = dao.pageBySystemCode(new Page<SysParam>(2, 2), 15);
		assertEquals(3, pg.getRecords());
		assertEquals(2, pg.getTotal());
		assertEquals(1, pg.getData().size());
	}

	@Test
	public void deleteByReturnsRowsOrCount() {
		ids(16, 1, 2);
		// This delete form returns the removed entities; deleteByDescription returns a count,
		// which is 0 on the repeat because the row is already gone.
		assertEquals(2, dao.deleteBySystemCode(16).size());
		assertEquals(0, x.rows("t_sys_param where system_code = 16"));
		SysParam d = p(17, 1, "x");
		d.setDescription("gone");
		dao.save(d);
		assertEquals(1, dao.deleteByDescription("gone"));
		assertEquals(0, dao.deleteByDescription("gone"));
	}

	@Test
	public void countCountByAndExist() {
		ids(18, 1, 2);
		assertEquals(x.rows("t_sys_param"), dao.count());
		assertEquals(2, dao.countBySystemCode(18));
		assertTrue(dao.exist(p(18, 2, null)));
		assertFalse(dao.exist(p(18, 3, null)));
	}

	@Test
	public void buildCriteriaAndNativeSql() {
		ids(19, 1, 2);
		OrderSpec o = OrderSpec.create("paramCode", OrderType.Descending);
		// The criteria is listed inside x.inTx, so it runs in a transaction; descending order
		// turns codes 1,2 into 2,1.
		List<?> l = x.inTx(() -> ((Criteria)dao.build(DaoBuildType.CRITERIA, p(19, null, null), o)).list());
		assertEquals(Arrays.asList(2, 1), codes((List<SysParam>)l));
		NativeSQL sql = (NativeSQL)dao.build(DaoBuildType.NATIVE_SQL, p(19, 2, null), null);
		// The (?s) flag lets the dots span line breaks in the generated SQL.
		assertTrue(sql.getSql(), sql.getSql().matches("(?s).* from t_sys_param this_ .*"));
		// The bound values are compared as a set, so only their presence is checked and not their
		// order.
		assertEquals(new HashSet<Object>(Arrays.asList(19, 2)), new HashSet<Object>(Arrays.asList(sql.getValues())));
	}

	@Test
	public void queryBindsArgumentsInOrder() {
		ids(20, 1, 2);
		assertEquals("v2", dao.value(20, 2));
		assertEquals(Arrays.asList(1, 2), codes(dao.bySystem(20)));
		assertEquals(2, dao.countOf(20));
		Page<SysParam> pg = dao.pageOf(new Page<SysParam>(2, 1), 20);
		assertEquals(2, pg.getRecords());
		assertEquals(Arrays.asList(2), codes(pg.getData()));
		// Two rows of system 20 get description "q", and the returned 2 is their count.
		assertEquals(2, dao.describe("q", 20));
		assertEquals(2, x.rows("t_sys_param where description = 'q'"));
	}

	@Test
	public void invokerRunsInTransactionWithIndexAndArguments() {
		ids(21, 1, 2);
		// The index is set right before the call because, as DomainIndexTest shows, it does not
		// outlast the next DAO call.
		DaoHandler.setDomainIndex(1);
		assertEquals("1:2", dao.invoke(21));
	}

	@Test
	public void unknownMethodNameGivesNull() {
		// The second call checks that an unknown name keeps answering null.
		assertNull(dao.frobnicate());
		assertNull(dao.frobnicate());
	}

	@Test
	public void auditRowPerSaveAndDelete() throws Exception {
		for (int i = 0; i < 50; i++) {
			// These rows are inserted through JDBC, so they bypass the DAO and add no audit of
			// their own.
			x.jdbc.update("insert into t_sys_param (ID_, ENTRY_, VERSION_, system_code, param_code) values (?, now(), 0, 23, ?)", "b" + i, i);
		}
		dao.deleteBySystemCode(23); // 50 audits queued ahead: content must still be the state as saved
		// The auditor, the action and audit-off each apply to the next call only. "ann" appears
		// just on CREATE, APPROVE just on the third save, the a4 save is not audited, and the
		// delete is audited again with content a4.
		DaoHandler.setAuditor("ann");
		SysParam s = dao.save(p(22, 1, "a1"));
		s.setValue("a2");
		dao.save(s);
		DaoHandler.setAuditAction("APPROVE");
		s.setValue("a3");
		dao.save(s);
		DaoHandler.setAuditOff(true);
		s.setValue("a4");
		dao.save(s);
		dao.delete(s.getId());
		// content is selected last, so splitting with a limit of 4 keeps any '|' inside it intact.
		String q = "select action || '|' || auditor || '|' || class_name || '|' || content from t_audit where content like ? order by ID_";
		List<String> rows = Collections.emptyList();
		for (long end = System.currentTimeMillis() + 10000; rows.size() < 4 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			rows = x.jdbc.queryForList(q, String.class, "%" + s.getId() + "%");
		}
		assertEquals(rows.toString(), 4, rows.size());
		String[] want = { "CREATE|ann|a1", "UPDATE|__UNDEFINED__|a2", "APPROVE|__UNDEFINED__|a3", "DELETE|__UNDEFINED__|a4" };
		for (int i = 0; i < 4; i++) {
			String[] w = want[i].split("\\|"), r = rows.get(i).split("\\|", 4);
			assertEquals(w[0], r[0]);
			assertEquals(w[1], r[1]);
			assertEquals(SysParam.class.getName(), r[2]);
			// Each audit holds the entity as it was at that call, so the first row contains "a1"
			// even though the entity later holds a4.
			assertTrue(r[3], r[3].contains("\"" + w[2] + "\""));
		}
	}

	@Test
	public void deleteByAuditsEveryRowWithTheSettingsOfTheCall() throws Exception {
		for (int i = 0; i < 4; i++) {
			// i / 2 puts rows 0 and 1 under system 24 and rows 2 and 3 under system 25.
			x.jdbc.update("insert into t_sys_param (ID_, ENTRY_, VERSION_, system_code, param_code) values (?, now(), 0, ?, ?)", "del-by-" + i, 24 + i / 2, i);
		}
		DaoHandler.setAuditor("zed");
		// A single deleteBy call audits each deleted row with that call's auditor, giving two
		// DELETE|zed rows.
		dao.deleteBySystemCode(24);
		DaoHandler.setAuditOff(true);
		dao.deleteBySystemCode(25);
		// Audits queue in order, so once this row's audit is present, the earlier deletes have
		// been written as well.
		String after = dao.save(p(26, 1, "after")).getId();
		String q = "select action || '|' || auditor from t_audit where content like ? order by ID_";
		for (long end = System.currentTimeMillis() + 10000; x.rows("t_audit where content like ?", "%" + after + "%") == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
		}
		assertEquals(Arrays.asList("DELETE|zed", "DELETE|zed"), x.jdbc.queryForList(q, String.class, "%del-by-%"));
		// Both auditor and audit-off have reset by the next call, so this save is audited with the
		// default auditor.
		assertEquals(Arrays.asList("CREATE|__UNDEFINED__"), x.jdbc.queryForList(q, String.class, "%" + after + "%"));
	}
}
