/*
 * Declares data access for SysParam rows, which are identified by a system code plus parameter
 * code pair, with alias-tagged search, view, save and delete operations and three lookups by code.
 */
package com.alsazo.shared2.dao;

import com.alsazo.common2.annotation.IdhAlias;
import com.alsazo.common2.annotation.IdhDao;
import com.alsazo.common2.dto.Page;
import com.alsazo.shared2.domain.SysParam;
import com.alsazo.shared2.hibernate.CriteriaVisitor;
import com.alsazo.shared2.hibernate.OrderSpec;

import java.util.List;
import java.util.Map;

@IdhDao(domainClass = SysParam.class)
public interface SysParamDao {

	/**
	 * The Hibernate Criteria goes through the visitor, so callers can add their own restrictions
	 * beyond the filters object.
	 */
	@IdhAlias("search")
	public Page<SysParam> page(Page<SysParam> page, SysParam filters, OrderSpec order, CriteriaVisitor<SysParam> visitor);
	
	@IdhAlias("view")
	public SysParam get(String id);

	@IdhAlias("save")
	public SysParam save(SysParam entity);

	@IdhAlias("delete")
	public SysParam delete(String id);
	
	public List<SysParam> findBySystemCode(Integer systemCode);
	
	public Map<Integer, SysParam> getMapBySystemCode(Integer systemCode);
	
	/**
	 * The table's unique constraint on system_code and param_code means at most one row can match.
	 */
	public SysParam getBySystemCodeAndParamCode(Integer systemCode, Integer paramCode);
	
}
