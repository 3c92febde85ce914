package com.alsazo.shared2.repo;

import com.alsazo.common2.annotation.IdhAlias;
import com.alsazo.common2.annotation.IdhInvoker;
import com.alsazo.common2.annotation.IdhService;
import com.alsazo.shared2.repo.lib.DomainMapper;
import com.alsazo.shared2.repo.lib.ServiceInvoker;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The methods of each @IdhService interface, read once and kept by service class and method name.
 */
public final class ServiceManager {

	private static final Map<Class<?>, Map<String, ServiceMethod>> services = new ConcurrentHashMap<Class<?>, Map<String, ServiceMethod>>();
	
	private ServiceManager() {}
	
	/**
	 * An @IdhService on a method overrides the DAO class and mapper of the one on the interface,
	 * and its toDomain wins. The DAO method is the method's @IdhAlias, else its own name.
	 */
	public static Map<String, ServiceMethod> getMapServiceMethod(Class<?> serviceClass) throws Exception {
		Map<String, ServiceMethod> map = services.get(serviceClass);
		if (map != null) {
			return map;
		}
		IdhService typeService = serviceClass.getAnnotation(IdhService.class);
		map = new HashMap<String, ServiceMethod>();
		for (Method method : serviceClass.getMethods()) {
			IdhService idhService = method.getAnnotation(IdhService.class);
			Class<?> daoClass = typeService.daoClass();
			Class<?> mapperClass = typeService.mapper();
			boolean toDomain = typeService.toDomain();
			if (idhService != null) {
				daoClass = idhService.daoClass() != void.class ? idhService.daoClass() : daoClass;
				mapperClass = idhService.mapper() != void.class ? idhService.mapper() : mapperClass;
				toDomain = idhService.toDomain();
			}
			IdhAlias idhAlias = method.getAnnotation(IdhAlias.class);
			IdhInvoker idhInvoker = method.getAnnotation(IdhInvoker.class);
			map.put(method.getName(), new ServiceMethod(
				daoClass != void.class ? daoClass : null,
				idhAlias != null ? idhAlias.value() : method.getName(),
				method.getParameterTypes(),
				idhInvoker != null ? (ServiceInvoker)idhInvoker.value().newInstance() : null,
				mapperClass != void.class ? (DomainMapper<?, ?, ?>)mapperClass.newInstance() : null,
				toDomain
			));
		}
		map = Collections.unmodifiableMap(map);
		services.put(serviceClass, map);
		return map;
	}
	
	public static ServiceMethod getServiceMethod(Class<?> serviceClass, String name) throws Exception {
		return getMapServiceMethod(serviceClass).get(name);
	}
	
}
