/*
 * Caches values per named group in process-wide LocalCache instances, loading a missing value
 * through a caller-supplied Callable. Every get overload fills absent arguments from the
 * configured defaults and ends in the seven-argument get. When group registration is enforced,
 * that get lets the registered CacheGroupBean override those arguments. A group's cache is created
 * on its first get and kept in the static map shared by all instances. Removal and clearing either
 * act on that map directly or, when a CacheDestroyerSender is set, are handed to it instead.
 */
package com.alsazo.shared2.service.impl;

import com.alsazo.common2.cache.Cache;
import com.alsazo.common2.cache.LocalCache;
import com.alsazo.common2.cache.NullCache;
import com.alsazo.common2.support.CacheSupport;
import com.alsazo.shared2.bean.CacheGroupBean;
import com.alsazo.shared2.jms.CacheDestroyerSender;
import com.alsazo.shared2.service.CacheService;
import com.alsazo.shared2.service.LogService;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.InitializingBean;

@SuppressWarnings("unchecked")
public class CacheServiceImpl implements CacheService, InitializingBean {

	private static final String LOG_NAME	= CacheServiceImpl.class.getSimpleName();
	
	/**
	 * Static, so every instance of this class in the same class loader shares one set of group
	 * caches. The synchronized wrapper makes single get and put calls atomic; a group is created
	 * under its lock, so two first calls share one cache.
	 */
	private static final Map<String, Cache<Serializable, Object>> groups = Collections.synchronizedMap(new HashMap<String, Cache<Serializable, Object>>());
	
	/**
	 * Defaults used by the shorter get overloads; afterPropertiesSet resets any that were set to
	 * null and rejects a negative limit or age.
	 */
	private Integer defaultLimit		= 0;
	private Long defaultAge				= new Long(0);
	private Boolean defaultAllowNull 	= Boolean.TRUE;
	private Boolean defaultUseProxy 	= Boolean.TRUE;
	/**
	 * When true, get accepts only group names present in groupMap.
	 */
	private Boolean onlyRegisterGroup	= Boolean.TRUE;
	
	private Map<String, CacheGroupBean> groupMap = new HashMap<String, CacheGroupBean>();
	
	private CacheDestroyerSender cacheDestroyerSender;
	private LogService logService;
	
	public void setDefaultLimit(Integer defaultLimit) {
		this.defaultLimit = defaultLimit;
	}
	
	public void setDefaultAge(Long defaultAge) {
		this.defaultAge = defaultAge;
	}
	
	public void setDefaultAllowNull(Boolean defaultAllowNull) {
		this.defaultAllowNull = defaultAllowNull;
	}
	
	public void setDefaultUseProxy(Boolean defaultUseProxy) {
		this.defaultUseProxy = defaultUseProxy;
	}

	public void setOnlyRegisterGroup(Boolean onlyRegisterGroup) {
		this.onlyRegisterGroup = onlyRegisterGroup;
	}
	
	public void setGroupMap(Map<String, CacheGroupBean> groupMap) {
		this.groupMap = groupMap;
	}
	
	public void setLogService(LogService logService) {
		this.logService = logService;
	}
	
	public void setCacheDestroyerSender(CacheDestroyerSender cacheDestroyerSender) {
		this.cacheDestroyerSender = cacheDestroyerSender;
	}

	/**
	 * Spring calls this after the setters, so a null set from configuration falls back to the same
	 * default as the field initializer; a configured defaultAge of -5, for example, fails startup
	 * with an exception.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (defaultLimit == null) {
			defaultLimit = 0;
		}
		if (defaultLimit < 0) {
			throw new Exception("Invalid defaultLimit value: " + defaultLimit);
		}
		if (defaultAge == null) {
			defaultAge = new Long(0);
		}
		if (defaultAge < 0) {
			throw new Exception("Invalid defaultAge value: " + defaultAge);
		}
		if (defaultAllowNull == null) {
			defaultAllowNull = Boolean.TRUE;
		}
		if (defaultUseProxy == null) {
			defaultUseProxy = Boolean.TRUE;
		}
		if (onlyRegisterGroup == null) {
			onlyRegisterGroup = Boolean.TRUE;
		}
		if (groupMap == null) {
			groupMap = new HashMap<String, CacheGroupBean>();
		}
	}

	@Override
	public <T> T get(String group, Serializable key) {
		return get(group, key, null, defaultLimit, defaultAge, defaultAllowNull);
	}
	
	@Override
	public <T> T get(String group, Serializable key, Callable<T> c) {
		return get(group, key, c, defaultLimit, defaultAge, defaultAllowNull);
	}
	
	@Override
	public <T> T get(String group, Serializable key, Callable<T> c, boolean allowNull) {
		return get(group, key, c, defaultLimit, defaultAge, allowNull);
	}
	
	@Override
	public <T> T get(String group, Serializable key, Callable<T> c, int limit, long age) {
		return get(group, key, c, limit, age, defaultAllowNull);
	}
	
	@Override
	public <T> T get(String group, Serializable key, Callable<T> c, int limit, long age, boolean allowNull) {
		return get(group, key, c, limit, age, allowNull, defaultUseProxy);
	}

	/**
	 * For each setting the registered group value wins over the caller's argument: with a caller
	 * limit of 10 and a CacheGroupBean limit of 50, 50 is used, while a null bean age keeps the
	 * caller's age.
	 */
	@Override
	public <T> T get(String group, Serializable key, Callable<T> c, int limit, long age, boolean allowNull, boolean useProxy) {
		int mLimit 			= limit;
		long mAge 			= age;
		boolean mAllowNull 	= allowNull;
		boolean mUseProxy 	= useProxy;
		// With registration off, any group name is accepted and only the arguments count.
		if (onlyRegisterGroup) {
			CacheGroupBean cgb = groupMap.get(group);
			if (cgb == null) {
				throw new RuntimeException("group '" + group + "' is unregistered");
			}
			if (cgb.getLimit() != null) {
				mLimit = cgb.getLimit();
			}
			if (cgb.getAge() != null) {
				mAge = cgb.getAge();
			}
			if (cgb.getAllowNull() != null) {
				mAllowNull = cgb.getAllowNull();
			}
			if (cgb.getUseProxy() != null) {
				mUseProxy = cgb.getUseProxy();
			}
		}
		// Limit, age and proxy settings shape the cache only when the group is first created;
		// later calls with other values reuse the existing cache unchanged.
		Cache<Serializable, Object> cache;
		synchronized (groups) {
			cache = groups.get(group);
			if (cache == null) {
				cache = new LocalCache(mLimit, mAge, mUseProxy);
				groups.put(group, cache);
			}
		}
		Object o = cache.get(key);
		// A NullCache entry records a load that returned null, so a hit on it yields null without
		// calling the loader again.
		if (o != null) {
			if (o instanceof NullCache) {
				return null;
			} else {
				// Entries implementing CacheSupport are returned through copyObject rather than as
				// the stored instance.
				if (o instanceof CacheSupport) {
					return ((CacheSupport<T>) o).copyObject();
				} else {
					return (T)o;
				}
			}
		}
		// On a miss with no loader, null is returned and nothing is stored. Loading runs outside
		// any lock, so concurrent misses on one key can each call the loader.
		T t = null;
		if (c != null) {
			try {
				t = c.call();
			} catch (Exception e) {
				if (logService != null) {
					logService.log(LOG_NAME, LogService.Level.ERROR, e);
				}
				// A failed loader reaches the caller and caches nothing, so a later call tries again.
				throw (e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e));
			}
			if (t != null) {
				// The value handed back by put, not the loaded one, becomes the result.
				t = (T)cache.put(key, t);
			} else {
				// With allowNull false, a null result is not remembered and the next get calls the
				// loader again.
				if (mAllowNull) {
					cache.put(key, new NullCache());
				}
			}
		}
		return t;
	}

	/**
	 * With a sender configured, removal goes only through send, and this method does not touch the
	 * local cache itself.
	 */
	@Override
	public void remove(String group, Serializable key) {
		if (cacheDestroyerSender != null) {
			cacheDestroyerSender.send(group, key);
		} else {
			localRemove(group, key);
		}
	}

	/**
	 * An unknown group is a no-op; unlike get, this never creates the group.
	 */
	@Override
	public void localRemove(String group, Serializable key) {
		Cache<Serializable, Object> cache = groups.get(group);
		if (cache != null) {
			cache.remove(key);
		}
	}

	@Override
	public void clear(String group) {
		if (cacheDestroyerSender != null) {
			// Sends the group with a null key, where remove sends the entry's key.
			cacheDestroyerSender.send(group, null);
		} else {
			localClear(group);
		}
	}

	@Override
	public void localClear(String group) {
		Cache<Serializable, Object> cache = groups.get(group);
		if (cache != null) {
			cache.clear();
		}
	}	
	
}
