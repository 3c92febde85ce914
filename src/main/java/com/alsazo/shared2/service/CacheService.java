/*
 * Contract for a cache addressed by group and key. The get overloads add, step by step, a Callable
 * creator, size and duration limits, and local and ignore-null flags. The removal methods drop a
 * single key or a whole group, each with a local variant.
 */
package com.alsazo.shared2.service;

import java.io.Serializable;
import java.util.concurrent.Callable;

public interface CacheService {

	public final static String KEY_GROUP			= "group";
	
	public <T> T get(String group, Serializable key, Callable<T> creator, int maxSize, long maxDuration, boolean local, boolean ignoreNull);
	
	public <T> T get(String group, Serializable key, Callable<T> creator, int maxSize, long maxDuration, boolean local);
	
	public <T> T get(String group, Serializable key, Callable<T> creator, int maxSize, long maxDuration);
	
	public <T> T get(String group, Serializable key, Callable<T> creator, boolean local);
	
	public <T> T get(String group, Serializable key, Callable<T> creator);
	
	public <T> T get(String group, Serializable key);
	
	public void remove(String group, Serializable key);
	
	public void localRemove(String group, Serializable key);
	
	public void clear(String group);
	
	public void localClear(String group);
	
}
