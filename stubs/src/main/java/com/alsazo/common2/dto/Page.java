/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One page of a query: index is 1-based, records is the row count of the whole query, total the
 * page count, worked out when records is set (a size of 0 or less makes one page of all rows).
 */
public class Page<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private int index = 1;
	private int size;
	private long records;
	private int total;
	private Map<String, Serializable> info;
	private List<T> data;

	public Page() {
	}

	public Page(int index, int size) {
		this.index = index;
		this.size = size;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public long getRecords() {
		return records;
	}

	public void setRecords(long records) {
		this.records = records;
		this.total = size > 0 ? (int)((records + size - 1) / size) : (records > 0 ? 1 : 0);
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public Map<String, Serializable> getInfo() {
		return info;
	}

	public void setInfo(Map<String, Serializable> info) {
		this.info = info;
	}

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
		this.data = data;
	}

}
