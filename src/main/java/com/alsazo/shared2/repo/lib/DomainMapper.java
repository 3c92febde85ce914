package com.alsazo.shared2.repo.lib;

import com.alsazo.common2.dto.Page;
import com.alsazo.shared2.domain.base.BaseDomain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DomainMapper<DOMAIN extends BaseDomain<ID>, DTO extends Serializable, ID extends Serializable> {

	public abstract DTO toDto(DOMAIN domain);
	
	public abstract DOMAIN toDomain(DTO dto);
	
	
	/**
	 * Keeps input order; an empty list gives a new empty list.
	 */
	public List<DOMAIN> toListDomain(List<DTO> list) {
		if (list == null) {
			return null;
		}
		List<DOMAIN> ret = new ArrayList<>();
		for (DTO dto : list) {
			ret.add(toDomain(dto));
		}
		return ret;
	}
	
	public List<DTO> toListDto(List<DOMAIN> list) {
		if (list == null) {
			return null;
		}
		List<DTO> ret = new ArrayList<>();
		for (DOMAIN domain : list) {
			ret.add(toDto(domain));
		}
		return ret;
	}
	
	/**
	 * Keys are copied unchanged and each value is converted. The result is a HashMap, so the
	 * input's iteration order is not kept.
	 */
	public Map<ID, DOMAIN> toMapDomain(Map<ID, DTO> map) {
		if (map == null) {
			return null;
		}
		Map<ID, DOMAIN> ret = new HashMap<>();
		Set<ID> ids = map.keySet();
		for (ID id : ids) {
			ret.put(id, toDomain(map.get(id)));
		}
		return ret;
	}
	
	public Map<ID, DTO> toMapDto(Map<ID, DOMAIN> map) {
		if (map == null) {
			return null;
		}
		Map<ID, DTO> ret = new HashMap<>();
		Set<ID> ids = map.keySet();
		for (ID id : ids) {
			ret.put(id, toDto(map.get(id)));
		}
		return ret;
	}
	
	/**
	 * Copies index, records, size and total as they are. It copies the info entries into a fresh
	 * HashMap whose values are the same objects, and converts each data element. A null info or
	 * null data stays null. Example: a page with 3 DTOs and info {k:v} gives a page with 3 domains
	 * and its own map {k:v}.
	 */
	public Page<DOMAIN> toPageDomain(Page<DTO> page) {
		if (page == null) {
			return null;
		}
		Page<DOMAIN> ret = new Page<>();
		ret.setIndex(page.getIndex());
		ret.setRecords(page.getRecords());
		ret.setSize(page.getSize());
		ret.setTotal(page.getTotal());
		Map<String, Serializable> dtoInfo = page.getInfo();
		if (dtoInfo != null) {
			Map<String, Serializable> domainInfo = new HashMap<>();
			for (String key : dtoInfo.keySet()) {
				domainInfo.put(key, dtoInfo.get(key));
			}
			ret.setInfo(domainInfo);
		}
		List<DTO> dtoData = page.getData();
		if (dtoData != null) {
			List<DOMAIN> domainData = new ArrayList<>();
			for (DTO dto : dtoData) {
				domainData.add(toDomain(dto));
			}
			ret.setData(domainData);
		}
		return ret;
	}
	
	/**
	 * Mirror of toPageDomain in the other direction, with the same handling of null info and null
	 * data and the same shared info values.
	 */
	public Page<DTO> toPageDto(Page<DOMAIN> page) {
		if (page == null) {
			return null;
		}
		Page<DTO> ret = new Page<>();
		ret.setIndex(page.getIndex());
		ret.setRecords(page.getRecords());
		ret.setSize(page.getSize());
		ret.setTotal(page.getTotal());
		Map<String, Serializable> domainInfo = page.getInfo();
		if (domainInfo != null) {
			Map<String, Serializable> dtoInfo = new HashMap<>();
			for (String key : domainInfo.keySet()) {
				dtoInfo.put(key, domainInfo.get(key));
			}
			ret.setInfo(dtoInfo);
		}
		List<DOMAIN> domainData = page.getData();
		if (domainData != null) {
			List<DTO> dtoData = new ArrayList<>();
			for (DOMAIN domain : domainData) {
				dtoData.add(toDto(domain));
			}
			ret.setData(dtoData);
		}
		return ret;
	}

}
