/*
 * Declares an audited DAO interface for SysParam that has signatures only and no method bodies.
 * Most methods follow a get/find/page/count/delete/exist naming pattern over SysParam properties.
 * Five methods carry HQL text in @IdhQuery. One, invoke, is routed through the nested Inv class,
 * which counts SysParam rows through the handler's Hibernate session. The query placeholders line
 * up with the method parameters in declaration order.
 */
package com.alsazo.shared2.repo.dao.ok;

import com.alsazo.common2.annotation.*;
import com.alsazo.common2.dto.Page;
import com.alsazo.shared2.domain.SysParam;
import com.alsazo.shared2.hibernate.OrderSpec;
import com.alsazo.shared2.repo.DaoHandler;
import com.alsazo.shared2.repo.lib.*;
import java.util.*;
import org.hibernate.criterion.Restrictions;

@IdhDao(domainClass = SysParam.class)
@IdhAudit
public interface ParamDao {
	SysParam save(SysParam p);
	SysParam get(String id);
	SysParam get(DomainIndex i, String id);
	SysParam delete(String id);
	Map<String, SysParam> getMap(Object[] ids);
	Map<String, SysParam> map(String... ids);
	Map<Integer, SysParam> mapByParamCode(Integer[] codes);
	List<SysParam> find();
	List<SysParam> find(SysParam example, OrderSpec order);
	Page<SysParam> page(DomainIndex i, Page<SysParam> p, SysParam example, OrderSpec order);
	Page<SysParam> pageBySystemCode(Page<SysParam> p, Integer system);
	List<SysParam> deleteBySystemCode(Integer system);
	int deleteByDescription(String d);
	long count();
	int countBySystemCode(Integer system);
	boolean exist(SysParam example);
	Object build(DaoBuildType t, SysParam example, OrderSpec order);
	SysParam getBySystemCode(Integer system);
	List<SysParam> findByDescription(String d);
	List<SysParam> findByParamCode(Collection<Integer> codes);
	List<SysParam> findByColour(String c);
	List<SysParam> findBySystemCodeAndParamCode(Integer system);

	/**
	 * The two placeholders take the system code first and the parameter code second, the same
	 * order as the method's arguments. The query selects a single column, so the declared result
	 * is a String rather than a SysParam.
	 */
	@IdhQuery("select p.value from SysParam p where p.systemCode = ? and p.paramCode = ?")
	String value(Integer system, Integer code);

	/**
	 * bySystem and pageOf share this exact query text. They differ only in the return type and in
	 * pageOf's leading Page argument, which fills no placeholder.
	 */
	@IdhQuery("from SysParam where systemCode = ? order by paramCode")
	List<SysParam> bySystem(Integer system);

	/**
	 * count(*) is declared here as int, while the unannotated count() above is declared as long.
	 */
	@IdhQuery("select count(*) from SysParam where systemCode = ?")
	int countOf(Integer system);

	@IdhQuery("from SysParam where systemCode = ? order by paramCode")
	Page<SysParam> pageOf(Page<SysParam> p, Integer system);

	/**
	 * The first placeholder sets the description and the second selects rows by system code,
	 * matching the order d, system. The int result stands for the number of rows the update
	 * touched.
	 */
	@IdhQuery("update SysParam set description = ? where systemCode = ?")
	int describe(String d, Integer system);

	/**
	 * The single Integer argument arrives in Inv as a[0].
	 */
	@IdhInvoker(Inv.class)
	String invoke(Integer system);

	Object frobnicate();

	class Inv implements DaoInvoker {
		@SuppressWarnings("unchecked")
		public <T> T invoke(DaoHandler h, DomainIndex i, Object... a) {
			// Builds the index value, a colon and the number of SysParam rows whose systemCode
			// equals a[0]. For example, index value "A" with three matching rows gives "A:3". The
			// cast to T is unchecked, so the string only fits because invoke is declared to return
			// String. Called with no arguments, a[0] throws ArrayIndexOutOfBoundsException.
			return (T)(i.getValue() + ":" + h.getSession().createCriteria(SysParam.class).add(Restrictions.eq("systemCode", a[0])).list().size());
		}
	}
}
