/*
 * Builds a sorted, read-only catalogue of every Spring MVC request mapping plus every Spring
 * remoting exporter bean, then filters and pages it on request. populate() fills the static
 * mappingList under a lock and sets the static loaded flag. list() calls it first and applies the
 * pattern, annotation and type filters, and page() slices list()'s result. Handler parameters come
 * from @RequestParam arguments and from @ModelAttribute types, whose getters appendParameterName
 * walks recursively down to a depth limit. parameter() exposes that same walk for any class name.
 */
package com.alsazo.shared2.api.agent;

import com.alsazo.common2.annotation.IdhApi;
import com.alsazo.common2.dto.Page;
import com.alsazo.shared2.domain.base.BaseDomain;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Service
public class ApiAgentServiceImpl implements ApiAgentService {
	
	/**
	 * Maps exact exporter class names to their type. Any other RemoteExporter class, including a
	 * subclass of one of these, is reported as HTTPBINARY.
	 */
	private static final Map<String, ApiAgentType> httpBinaryMap  = new HashMap<String, ApiAgentType>();
	
	/**
	 * Static, so the catalogue is shared by every instance. After a successful scan it is replaced
	 * by an unmodifiable view.
	 */
	private static List<ApiAgentMapping> mappingList;
	
	private static boolean loaded;
	
	static {
		httpBinaryMap.put("org.springframework.remoting.caucho.SimpleBurlapServiceExporter", ApiAgentType.BURLAP);
		httpBinaryMap.put("org.springframework.remoting.caucho.BurlapServiceExporter", ApiAgentType.BURLAP);
		httpBinaryMap.put("org.springframework.remoting.caucho.BurlapExporter", ApiAgentType.BURLAP);
		httpBinaryMap.put("org.springframework.remoting.caucho.SimpleHessianServiceExporter", ApiAgentType.HESSIAN);
		httpBinaryMap.put("org.springframework.remoting.caucho.HessianServiceExporter", ApiAgentType.HESSIAN);
		httpBinaryMap.put("org.springframework.remoting.caucho.HessianExporter", ApiAgentType.HESSIAN);
		httpBinaryMap.put("org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter", ApiAgentType.INVOKER);
		httpBinaryMap.put("org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter", ApiAgentType.INVOKER);
		
		mappingList = new ArrayList<ApiAgentMapping>();
		loaded = false;
	}
	
	@Autowired
	private RequestMappingHandlerMapping requestMappingHandlerMapping;
	
	@Autowired
	private ApplicationContext applicationContext;
	
	private Integer maxDeep = 3;
		
	
	public void setMaxDeep(Integer maxDeep) {
		this.maxDeep = maxDeep;
	}

	@Override
	public Page<ApiAgentMapping> page(Page<ApiAgentMapping> page, Boolean annotation, String pattern, ApiAgentType type) throws Exception {
		try {
			List<ApiAgentMapping> list = list(annotation, pattern, type);
			int records = list.size();
			page.setRecords(records);
			// When nothing matched, records is set to 0 and data is left as the caller built it.
			if (records == 0) {
				return page;
			}
			// The index is 1-based. With 45 records, index 3 and size 20 give rows 40 to 60,
			// clipped to 45, so five rows. Index 4 gives 60 to 80, clipped to 45, so the loop runs
			// zero times: data is empty while records still says 45.
			int firstRow = ((page.getIndex() - 1) * page.getSize());
			int lastRow = firstRow + page.getSize();
			if (lastRow > records) {
				lastRow = records;
			}
			
			List<ApiAgentMapping> data = new ArrayList<ApiAgentMapping>();
			for (int i = firstRow; i < lastRow; ++i) {
				data.add(list.get(i));
			}
			page.setData(data);
			
			return page;			
		} catch (Exception e) {
			throw e;
		}		
	}

	@Override
	public List<ApiAgentMapping> list(Boolean annotation, String pattern, ApiAgentType type) throws Exception {		
		try {
			populate();
			List<ApiAgentMapping> list = new ArrayList<ApiAgentMapping>();
			for (ApiAgentMapping am : mappingList) {
				boolean include = true;
				// An empty pattern matches everything. Otherwise the test is a case-insensitive
				// substring match, so "API" matches "/_/api/list". The pattern must not be null.
				if (pattern.length() != 0) {
					include = (am.getPattern().toLowerCase().indexOf(pattern.toLowerCase()) != -1);
				}
				// A null annotation or type leaves that filter off. Each filter runs only while
				// the entry is still included.
				if (include && annotation != null) {
					include = annotation.equals(am.getAnnotation());
				}
				if (include && type != null) {
					include = type.equals(am.getType());
				}
				if (include) {
					list.add(am);
				}
			}
			return list;
		} catch (Exception e) {
			throw e;
		}
	}
	
	@Override
	public List<ApiAgentParameter> parameter(String clazz, Integer deep) throws Exception {
		try {
			// A null, zero or negative depth falls back to maxDeep, which is 3 unless set
			// otherwise.
			if (deep == null || deep <= 0) {
				deep = maxDeep;
			}
			List<ApiAgentParameter> parameters = new ArrayList<ApiAgentParameter>();
			// Loads the class without running its static initialisers. An unknown name throws
			// ClassNotFoundException, which the controller turns into an error response.
			Class<?> cls = Class.forName(clazz, false, ApiAgentServiceImpl.class.getClassLoader());
			// The empty model name makes top-level entries plain property names such as "name"
			// rather than "model.name".
			appendParameterName(deep, parameters, "", cls, 0);
			return parameters;
		} catch (Exception e) {
			throw e;
		}
	}

	private void populate() throws Exception {
		// Locks on the interface's Class object, so that concurrent first calls from any instance
		// scan only once.
		synchronized (ApiAgentService.class) {
			if (loaded) {
				return;
			}
			// The scan runs once. loaded becomes true even if no handlers were found, so later
			// calls keep that empty result. Exporters are scanned only when at least one handler
			// method exists. A scan that failed part way starts again from an empty list.
			mappingList.clear();
			if (!loaded && mappingList.isEmpty()) {
				Map<RequestMappingInfo, HandlerMethod> handlers = requestMappingHandlerMapping.getHandlerMethods();
				if (handlers != null && !handlers.isEmpty()) {
					for (RequestMappingInfo info : handlers.keySet()) {
						HandlerMethod handlerMethod = handlers.get(info);
						IdhApi idhApi = handlerMethod.getMethodAnnotation(IdhApi.class);
						MethodParameter[] mtdParams = handlerMethod.getMethodParameters();
						List<ApiAgentParameter> parameter = new ArrayList<ApiAgentParameter>();
						if (mtdParams != null) {
							for (MethodParameter mp : mtdParams) {
								Annotation[] annotArr = mp.getParameterAnnotations();
								for (Annotation annot : annotArr) {
									// The name comes from the annotation's value, falling back to
									// the reflected parameter name when the value is blank. The
									// type string gets enum constants appended.
									if (annot.annotationType().equals(RequestParam.class)) {
										String name = ((RequestParam)annot).value();
										name = (name == null ? "" : name.trim());
										if (name.length() == 0) {
											name = mp.getParameterName();
										}
										String type = mp.getParameterType().getName()+getEnumConstants(mp.getParameterType());
										parameter.add(new ApiAgentParameter(name, type));
									} else if (annot.annotationType().equals(ModelAttribute.class)) {
										ModelAttribute ma = (ModelAttribute)annot;
										String modelName = ma.value().trim();
										Class<?> clazz = mp.getParameterType();
										// A @ModelAttribute argument contributes its nested getter
										// paths, prefixed by the attribute name and expanded up to
										// maxDeep levels.
										appendParameterName(maxDeep, parameter, modelName, clazz, 0);
									}
								}
							}
						}
						// An empty list becomes null; otherwise the names are sorted. The same
						// list object is shared by every pattern of this handler.
						if (parameter.isEmpty()) {
							parameter = null;
						} else {
							Collections.sort(parameter, new Comparator<ApiAgentParameter>() {
								@Override
								public int compare(ApiAgentParameter o1, ApiAgentParameter o2) {
									return o1.getName().compareTo(o2.getName());
								}
							});
						}
										
						Boolean annotation = (idhApi != null);
						final String description = (annotation ? idhApi.value() : null);
						List<String> method = new ArrayList<String>();
						for (RequestMethod mtd : info.getMethodsCondition().getMethods()) {
							method.add(mtd.name());
						}
						// A mapping with no method condition accepts any HTTP method, and that is
						// recorded as null.
						if (method.isEmpty()) {
							method = null;
						}
												
						final PatternsRequestCondition patternsRequestCondition = info.getPatternsCondition();
						final Set<String> patterns = patternsRequestCondition.getPatterns();
						// A handler mapped to several URL patterns yields one entry per pattern.
						for (final String pattern : patterns) {
							final ApiAgentMapping mapping = new ApiAgentMapping();
							mapping.setDescription(description);
							mapping.setMethod(method);
							mapping.setParameter(parameter);
							mapping.setPattern(pattern);
							mapping.setType(ApiAgentType.REST);
							mapping.setAnnotation(annotation);
							mappingList.add(mapping);
						}
					}
					
					// Looked up by name, so the scan still completes when the remoting classes are
					// absent.
					Class<?> exporterClass = findClass("org.springframework.remoting.support.RemoteExporter");
					if (exporterClass != null) {
						String[] beanNames = applicationContext.getBeanNamesForType(exporterClass);
						for (String name : beanNames) {
							Object bean = applicationContext.getBean(name);
							String className = bean.getClass().getName();
							// getService and getServiceInterface are called reflectively on the
							// exporter. The description is read from the service implementation's
							// class, and the bean name serves as the pattern.
							Method serviceMethod = bean.getClass().getMethod("getService");
							Object service = serviceMethod.invoke(bean);
							Method ifaceMethod = bean.getClass().getMethod("getServiceInterface");
							Class<?> ifaceClass = (Class<?>)ifaceMethod.invoke(bean);
							String iface = ifaceClass.getName();
							IdhApi idhApi = service.getClass().getAnnotation(IdhApi.class);
							ApiAgentType type = httpBinaryMap.get(className);
							if (type == null) {
								type = ApiAgentType.HTTPBINARY;
							}
							final ApiAgentMapping mapping = new ApiAgentMapping();
							mapping.setDescription((idhApi != null ? idhApi.value() : null));
							mapping.setMethod(new ArrayList<String>());
							// Exporters are always recorded as POST only.
							mapping.getMethod().add(RequestMethod.POST.name());
							mapping.setPattern(name);
							mapping.setType(type);
							mapping.setClassname(iface);
							mapping.setAnnotation(idhApi != null);
							mappingList.add(mapping);
						}
					}
									
					// Sorting by pattern mixes REST URLs and exporter bean names into one
					// ordering.
					Collections.sort(mappingList, new Comparator<ApiAgentMapping>() {
						@Override
						public int compare(ApiAgentMapping o1, ApiAgentMapping o2) {
							return o1.getPattern().compareTo(o2.getPattern());
						}				
					});		
					
					// Read-only from here on, since list() only reads it.
					mappingList = Collections.unmodifiableList(mappingList);
				}				
			}			
			loaded = true;
		}
	}
	
	/**
	 * Recursive walk of public getters. When count reaches maxdeep, the class itself is added as a
	 * leaf under modelName instead of being opened further. A getter counts only when its class
	 * declares a matching field and its return type is not a collection, map, array or interface.
	 */
	private void appendParameterName(int maxdeep, List<ApiAgentParameter> parameter, String modelName, Class<?> clazz, int count) {
		if (count >= maxdeep) {
			String val = clazz.getName() + getEnumConstants(clazz);
			parameter.add(new ApiAgentParameter(modelName, val));
			return;
		}
		Method[] methods = clazz.getMethods();			
		for (Method mtd : methods) {
			String name = mtd.getName();				
			if (
				name.startsWith("get")
				&& 
				name.length() > 3
			) {
				// getEntryTime becomes entryTime: the "get" is stripped and the first letter
				// lowercased. Boolean "is" getters are not considered.
				String field = name.substring(3);
				field = field.substring(0, 1).toLowerCase() + field.substring(1);
				final Class<?> type = mtd.getReturnType();
				boolean allowed = isFieldExist(clazz, field);
				allowed = allowed && isAllowField(clazz, field);
				allowed = allowed && !isCollectionOrMap(type);
				allowed = allowed && !type.isArray();
				allowed = allowed && !type.isInterface();
				if (allowed) {
					String paramName = (modelName.length() == 0 ? "" : modelName + ".") + field;
					// Primitives, enums, numbers, dates, booleans and strings are leaves. Any
					// other type is descended into with count + 1, so with maxdeep 3 a nested path
					// such as a.b.c ends at a plain type name.
					boolean processing = (
						type.isPrimitive()
						|| 
						type.isEnum() 
						|| 
						Number.class.isAssignableFrom(type)
						||
						Date.class.isAssignableFrom(type)
						||
						Boolean.class.isAssignableFrom(type)
						||
						String.class.isAssignableFrom(type)
					);
					if (processing) {
						String val = type.getName() + getEnumConstants(type);
						parameter.add(new ApiAgentParameter(paramName, val));
					} else {
						appendParameterName(maxdeep, parameter, paramName, type, count+1);
					}
				}
			}
		}		
	}
	
	private boolean isAllowField(Class<?> clazz, String field) {
		// For BaseDomain subclasses, entryTime and version are hidden as well as class.
		if (BaseDomain.class.isAssignableFrom(clazz)) {
			return !(
				"class".equals(field)
				||
				"entryTime".equals(field)
				||
				"version".equals(field)
			);
		}
		return !"class".equals(field);
	}
	
	private boolean isCollectionOrMap(Class<?> clazz) {
		if (
			Collection.class.isAssignableFrom(clazz)
			||
			Map.class.isAssignableFrom(clazz)
		) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns "" for non-enums. For an enum it appends the constants, so ApiAgentType gives
	 * "[REST|WEBSERVICE|INVOKER|HESSIAN|BURLAP|HTTPBINARY|UNKNOWN|RMI|JMS]". Any reflection
	 * failure also yields "".
	 */
	private String getEnumConstants(Class<?> clazz) {
		if (!Enum.class.isAssignableFrom(clazz)) {
			return "";
		}		
		try {
			Method enumMtd = clazz.getMethod("values");
			Object[] enumObj = (Object[])enumMtd.invoke(clazz);
			String str = "[";
			for (int i = 0; i < enumObj.length; ++i) {
				str += (i == 0 ? "" : "|") + enumObj[i];
			}
			str += "]";
			return str;
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Only fields declared directly on cls count, so inherited fields do not. A missing field
	 * throws, and that is turned into false.
	 */
	private boolean isFieldExist(Class<?> cls, String field) {
		boolean b = false;
		try {
			Field f = cls.getDeclaredField(field);
			b = (f != null);
		} catch (Exception e) {}
		return b;		
	}
	
	/**
	 * Returns null instead of throwing when the class cannot be loaded.
	 */
	private Class<?> findClass(String name) {
		try {
			return Class.forName(name, false, ApiAgentServiceImpl.class.getClassLoader());
		} catch (Exception e) {
			return null;
		}
	}

}
