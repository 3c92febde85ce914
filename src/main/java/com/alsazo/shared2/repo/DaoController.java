/*
 * Maps HTTP requests under /$/{daoName}/... onto methods of DAO beans looked up by name in the
 * application context. It turns request parameters and headers into method arguments and wraps the
 * result or error in a Response. Every endpoint goes through doExecute, which resolves the bean,
 * its class and its @IdhDao domain class, finds the DaoMethod, opens a transaction, copies the
 * Domain-Index and Auditor-Id headers into DaoHandler and then runs an endpoint-specific Executor.
 * Each Executor builds an ActionEvent, calls the optional starter and validator hooks (either can
 * stop the call by returning errors), invokes the DAO method and then calls the optional finisher.
 */
package com.alsazo.shared2.repo;

import com.alsazo.common2.annotation.IdhDao;
import com.alsazo.common2.dto.CodeMsg;
import com.alsazo.common2.dto.Page;
import com.alsazo.common2.dto.Response;
import com.alsazo.shared2.bean.ContextBean;
import com.alsazo.shared2.domain.base.BaseDomain;
import com.alsazo.shared2.event.ActionEvent;
import com.alsazo.shared2.hibernate.CriteriaVisitor;
import com.alsazo.shared2.hibernate.OrderSpec;
import com.alsazo.shared2.repo.lib.DaoEventFinisher;
import com.alsazo.shared2.repo.lib.DaoEventStarter;
import com.alsazo.shared2.repo.lib.DaoEventValidator;
import com.alsazo.shared2.repo.lib.DomainIndex;
import com.alsazo.shared2.service.LogService;
import com.alsazo.shared2.type.ActionType;
import com.alsazo.shared2.util.RequestUtil;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Kelas untuk controller pemanggilan method pada DAO
 * jika menggunakan spring-web-mvc
 * 
 */
@Controller
@RequestMapping("/$")
public class DaoController {
	
	/**
	 * Source name passed to LogService when doExecute logs an exception.
	 */
	private static final String LOG_NAME = DaoController.class.getSimpleName();
	
	/**
	 * These names double as the DAO method names that doExecute looks up, so a DAO must expose a
	 * method with this exact name for the matching endpoint to work.
	 */
	public static final String SEARCH			= "search";			// Untuk pencarian dengan paging => {daoName}/search/{index}/{size}
	public static final String VIEW				= "view";			// Untuk melihat detail => {daoName}/view/{id}
	public static final String CREATE			= "create";			// Untuk kreasi data baru => {daoName}/create
	public static final String UPDATE			= "update";			// Untuk melakukan update => {daoName}/update/{id}
	/**
	 * Both the create and update endpoints resolve this method name, so one DAO method handles
	 * inserts and updates.
	 */
	public static final String SAVE				= "save";			// Untuk kreasi dan update => {daoName}/create, {daoName}/update/{id}
	public static final String DELETE			= "delete";			// Untuk menghapus data => {daoName}/delete/{id}
	public static final String MAP				= "map";			// Untuk mapping data by id, dengan id dalam parameter, {daoName}/map, atau jumlah id dalam path {daoName}/map/{count}
	
	/**
	 * Request header names read by setDomainIndex and setAuditor on every call through doExecute.
	 */
	public static final String HEADER_DOMAIN_INDEX	= "Domain-Index";
	public static final String HEADER_AUDITOR_ID	= "Auditor-Id";
	
	/**
	 * Resolves DAO beans by name in getReqVar and is handed to every event hook.
	 */
	@Autowired
	private ContextBean contextBean;
	
	/**
	 * Read inside each Executor for parameters and headers, so it must reflect the request being
	 * served.
	 */
	@Autowired
	private HttpServletRequest httpServletRequest;
	
	/**
	 * Optional; when absent, exceptions caught in doExecute are rolled back and returned without
	 * being logged.
	 */
	@Autowired(required=false)
	private LogService logService;
	
	/**
	 * Paged search, for example /$/itemDao/search/2/10 builds Page(2, 10) and calls the DAO's
	 * "search" method.
	 */
	@RequestMapping(
		value={"/{daoName}/search/{index}/{size}"},
		method={RequestMethod.GET, RequestMethod.POST}
	)
	public Response search(
		@PathVariable String daoName,
		@PathVariable final int index,
		@PathVariable final int size
	) {
		return doExecute(daoName, SEARCH, new Executor<Response>() {
			@Override
			public Response execute(ReqVar reqVar, DaoMethod daoMethod) throws Exception {
				// Builds a domain instance from the request parameter map; it becomes the
				// BaseDomain argument of the DAO search method.
				Object domain = DaoManager.createDomainObject(reqVar.domainClass, httpServletRequest.getParameterMap());
				ActionEvent actionEvent = new ActionEvent<>(ActionType.SEARCH);
				DaoEventStarter eventStarter = daoMethod.getEventStarter();
				// The starter and the validator both receive the current entity and may replace
				// it; a non-empty error list returns before the DAO is called.
				if (eventStarter != null) {
					actionEvent.setNewEntity(domain);
					List<CodeMsg> error = eventStarter.onEventStart(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
					// Reading the entity back picks up any replacement made by the starter, so the
					// validator and the DAO see it.
					domain = actionEvent.getNewEntity();
				}
				DaoEventValidator eventValidator = daoMethod.getEventValidator();
				if (eventValidator != null) {
					actionEvent.setNewEntity(domain);
					List<CodeMsg> error = eventValidator.onEventValidate(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
					domain = actionEvent.getNewEntity();
				}
				// Page is built from the path values exactly as given; no range check is made
				// here.
				Page page = new Page(index, size);
				// Sort order is taken from the request for the domain class; the visitor comes
				// from the DaoMethod itself.
				OrderSpec orderSpec = RequestUtil.createOrderSpec(httpServletRequest, reqVar.domainClass);
				CriteriaVisitor visitor = daoMethod.getVisitor();
				// Arguments are matched by declared type, not position: Page first, then
				// BaseDomain, OrderSpec, CriteriaVisitor; a parameter matching none of these is
				// passed as null.
				Class[] parameterTypes = daoMethod.getParameterTypes();
				Object[] args = new Object[parameterTypes.length];
				for (int i=0; i<args.length; i++) {
					// Branch order decides a type that fits more than one check; the first
					// matching branch wins.
					if (Page.class.isAssignableFrom(parameterTypes[i])) {
						args[i] = page;
					} else if (BaseDomain.class.isAssignableFrom(parameterTypes[i])) {
						args[i] = domain;
					} else if (OrderSpec.class.isAssignableFrom(parameterTypes[i])) {
						args[i] = orderSpec;
					} else if (CriteriaVisitor.class.isAssignableFrom(parameterTypes[i])) {
						args[i] = visitor;
					}
				}
				// The result is cast to Page, so a search method with another return type throws
				// here and doExecute turns it into code 99.
				Page result = (Page)daoMethod.invoke(reqVar.daoObject, args);
				// The finisher's outcome is ignored; it only observes the final entity and result
				// page.
				DaoEventFinisher eventFinisher = daoMethod.getEventFinisher();
				if (eventFinisher != null) {
					actionEvent.setNewEntity(domain);
					actionEvent.setResultPage(result);
					eventFinisher.onEventFinish(contextBean, actionEvent);
				}
				return Response.SUCCESS(result);
			}
		});
	}
	
	/**
	 * Loads one object by id; the DAO "view" method receives the converted id as its only
	 * argument.
	 */
	@RequestMapping(
		value={"/{daoName}/view/{id}"},
		method={RequestMethod.GET, RequestMethod.POST}
	)
	public Response view(
		@PathVariable String daoName,
		@PathVariable final Serializable id
	) {
		return doExecute(daoName, VIEW, new Executor<Response>() {
			@Override
			public Response execute(ReqVar reqVar, DaoMethod daoMethod) throws Exception {
				// Converts the path id to the id type of the DAO class before hooks and the DAO
				// see it.
				Serializable theId = DaoManager.checkIdType(reqVar.daoClass, id);
				ActionEvent actionEvent = new ActionEvent<>(ActionType.VIEW);
				actionEvent.setId(theId);
				DaoEventStarter eventStarter = daoMethod.getEventStarter();
				if (eventStarter != null) {
					List<CodeMsg> error = eventStarter.onEventStart(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
				}
				DaoEventValidator eventValidator = daoMethod.getEventValidator();
				if (eventValidator != null) {
					List<CodeMsg> error = eventValidator.onEventValidate(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
				}
				// A null result becomes error "03", so the finisher runs only for a found object.
				Object result = daoMethod.invoke(reqVar.daoObject, new Object[]{theId});
				if (result == null) {
					return Response.ERROR("03", "Object not found");
				} else if (!result.getClass().getName().startsWith(reqVar.domainClass.getName())) {
					return Response.ERROR("04", "Invalid domain");
				}
				DaoEventFinisher eventFinisher = daoMethod.getEventFinisher();
				if (eventFinisher != null) {
					actionEvent.setResultObject(result);
					eventFinisher.onEventFinish(contextBean, actionEvent);
				}
				return Response.SUCCESS(result);
			}
		});
	}
	
	/**
	 * Creates a record from request parameters through the DAO "save" method.
	 */
	@RequestMapping(
		value={"/{daoName}/create"},
		method={RequestMethod.POST}
	)
	public Response create(
		@PathVariable String daoName
	) {
		// SAVE rather than CREATE is resolved, so the same DAO method serves create and update.
		return doExecute(daoName, SAVE, new Executor<Response>() {
			@Override
			public Response execute(ReqVar reqVar, DaoMethod daoMethod) throws Exception {
				Object domain = DaoManager.createDomainObject(reqVar.domainClass, httpServletRequest.getParameterMap());
				ActionEvent actionEvent = new ActionEvent<>(ActionType.CREATE);
				DaoEventStarter eventStarter = daoMethod.getEventStarter();
				if (eventStarter != null) {
					actionEvent.setNewEntity(domain);
					List<CodeMsg> error = eventStarter.onEventStart(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
					domain = actionEvent.getNewEntity();
				}
				DaoEventValidator eventValidator = daoMethod.getEventValidator();
				if (eventValidator != null) {
					actionEvent.setNewEntity(domain);
					List<CodeMsg> error = eventValidator.onEventValidate(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
					domain = actionEvent.getNewEntity();
				}
				// The entity passed in is the one left after the starter and validator, not
				// necessarily the one built from the request.
				Object result = daoMethod.invoke(reqVar.daoObject, new Object[]{domain});
				DaoEventFinisher eventFinisher = daoMethod.getEventFinisher();
				if (eventFinisher != null) {
					actionEvent.setNewEntity(domain);
					actionEvent.setResultObject(result);
					eventFinisher.onEventFinish(contextBean, actionEvent);
				}
				return Response.SUCCESS(result);
			}
		});
	}
	
	/**
	 * Updates the stored row with the given id using values from the request parameters.
	 */
	@RequestMapping(
		value={"/{daoName}/update/{id}"},
		method={RequestMethod.POST}
	)
	public Response update(
		@PathVariable String daoName,
		@PathVariable final Serializable id
	) {
		// Like create, this resolves the "save" method of the DAO.
		return doExecute(daoName, SAVE, new Executor<Response>() {
			@Override
			public Response execute(ReqVar reqVar, DaoMethod daoMethod) throws Exception {
				Serializable theId = DaoManager.checkIdType(reqVar.daoClass, id);
				Object newDomain = DaoManager.createDomainObject(reqVar.domainClass, httpServletRequest.getParameterMap());
				ActionEvent actionEvent = new ActionEvent<>(ActionType.UPDATE);
				actionEvent.setId(theId);
				DaoEventStarter eventStarter = daoMethod.getEventStarter();
				if (eventStarter != null) {
					actionEvent.setNewEntity(newDomain);
					List<CodeMsg> error = eventStarter.onEventStart(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
					newDomain = actionEvent.getNewEntity();
				}
				
				// The stored row is loaded by an "id" equality criteria in the current Hibernate
				// session, before the validator runs, so the validator can compare old and new.
				DaoDomainClass daoDomainClass = DaoManager.getDaoDomain(reqVar.domainClass);
				Criteria criteria = daoDomainClass.getSessionFactory().getCurrentSession().createCriteria(daoDomainClass.getDomain());
				criteria.add(Restrictions.eq("id", theId));
				DomainIndex domainIndex = DaoHandler.getDomainIndex();
				// The lookup uses the domain index set by doExecute from the Domain-Index header.
				Object oldDomain = DaoManager.uniqueResult(criteria, domainIndex, daoDomainClass.getDomain());
				if (oldDomain == null) {
					return Response.ERROR("03", "Object not found");
				}
				
				// With a validator, it alone decides the merged object: whatever it leaves as the
				// old entity is saved and copyDomainObject is not called.
				DaoEventValidator eventValidator = daoMethod.getEventValidator();
				if (eventValidator != null) {
					actionEvent.setNewEntity(newDomain);
					actionEvent.setOldEntity(oldDomain);
					List<CodeMsg> error = eventValidator.onEventValidate(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
					newDomain = actionEvent.getNewEntity();
					oldDomain = actionEvent.getOldEntity();
				} else {
					// Without a validator, copyDomainObject is given the new values, the stored
					// row and the names id, entryTime and version, and its result is what gets
					// saved.
					oldDomain = DaoManager.copyDomainObject(newDomain, oldDomain, "id", "entryTime", "version");
				}
				// The index was taken by the lookup above; the save writes to the same table.
				setDomainIndex(httpServletRequest);
				// The saved object is the loaded, merged row, not the object built from the
				// request.
				Object result = daoMethod.invoke(reqVar.daoObject, new Object[]{oldDomain});
				DaoEventFinisher eventFinisher = daoMethod.getEventFinisher();
				if (eventFinisher != null) {
					actionEvent.setNewEntity(newDomain);
					actionEvent.setOldEntity(oldDomain);
					actionEvent.setResultObject(result);
					eventFinisher.onEventFinish(contextBean, actionEvent);
				}
				return Response.SUCCESS(result);
			}
		});
	}
	
	/**
	 * Deletes by id; hooks see only the converted id and the DAO "delete" method receives it
	 * alone.
	 */
	@RequestMapping(
		value={"/{daoName}/delete/{id}"},
		method={RequestMethod.POST}
	)
	public Response delete(
		@PathVariable String daoName,
		@PathVariable final Serializable id
	) {
		return doExecute(daoName, DELETE, new Executor<Response>() {
			@Override
			public Response execute(ReqVar reqVar, DaoMethod daoMethod) throws Exception {
				Serializable theId = DaoManager.checkIdType(reqVar.daoClass, id);
				ActionEvent actionEvent = new ActionEvent<>(ActionType.DELETE);
				actionEvent.setId(theId);
				DaoEventStarter eventStarter = daoMethod.getEventStarter();
				if (eventStarter != null) {
					List<CodeMsg> error = eventStarter.onEventStart(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
				}
				DaoEventValidator eventValidator = daoMethod.getEventValidator();
				if (eventValidator != null) {
					List<CodeMsg> error = eventValidator.onEventValidate(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
				}
				// Whatever the DAO returns is passed to the finisher and sent back unchanged.
				Object result = daoMethod.invoke(reqVar.daoObject, new Object[]{theId});
				DaoEventFinisher eventFinisher = daoMethod.getEventFinisher();
				if (eventFinisher != null) {
					actionEvent.setResultObject(result);
					eventFinisher.onEventFinish(contextBean, actionEvent);
				}
				return Response.SUCCESS(result);
			}
		});
	}
	
	/*
	 * Id di Parameter
	 */
	@RequestMapping(
		value={"/{daoName}/map"},
		method={RequestMethod.GET, RequestMethod.POST}
	)
	public Response map(
		@PathVariable String daoName,
		@RequestParam(value="id") final Object[] ids
	) {
		// Ids come from repeated "id" request parameters, e.g. ?id=1&id=2 gives a two-element
		// array.
		return doExecute(daoName, MAP, new Executor<Response>() {
			@Override
			public Response execute(ReqVar reqVar, DaoMethod daoMethod) throws Exception {
				// Each id is converted to the DAO's id type, and the array is set as the event
				// arguments so hooks can inspect it.
				Object[] theIds = DaoManager.checkIdType(reqVar.daoClass, ids);
				ActionEvent actionEvent = new ActionEvent<>(ActionType.MAP);
				actionEvent.setArguments(theIds);
				DaoEventStarter eventStarter = daoMethod.getEventStarter();
				if (eventStarter != null) {
					List<CodeMsg> error = eventStarter.onEventStart(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
				}
				DaoEventValidator eventValidator = daoMethod.getEventValidator();
				if (eventValidator != null) {
					List<CodeMsg> error = eventValidator.onEventValidate(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
				}
				// The DAO "map" method receives the whole id array as one argument; its result is
				// cast to Map, so another return type ends as code 99.
				Map result = (Map)daoMethod.invoke(reqVar.daoObject, new Object[]{theIds});
				DaoEventFinisher eventFinisher = daoMethod.getEventFinisher();
				if (eventFinisher != null) {
					actionEvent.setResultObject(result);
					eventFinisher.onEventFinish(contextBean, actionEvent);
				}
				return Response.SUCCESS(result);
			}
		});
	}
	
	/*
	 * Jumlah id di Path, id di Parameter { id_0, id_1, ..., } 
	 */
	@RequestMapping(
		value={"/{daoName}/map/{count}"},
		method={RequestMethod.GET, RequestMethod.POST}
	)
	public Response map(
		@PathVariable String daoName,
		@PathVariable final Integer count
	) {
		// Same as the other map endpoint, but ids come from numbered parameters id_0 to
		// id_{count-1}.
		return doExecute(daoName, MAP, new Executor<Response>() {
			@Override
			public Response execute(ReqVar reqVar, DaoMethod daoMethod) throws Exception {
				DaoDomainClass daoDomainClass = DaoManager.getDaoDomain(reqVar.domainClass);
				// The count from the path sets the array size, e.g. count 3 reads id_0, id_1 and
				// id_2.
				Object[] ids = new Object[count];
				for (int i=0; i<ids.length; i++) {
					// Each string is converted using the id type registered for the domain class
					// rather than for the DAO class.
					ids[i] = DaoManager.getValueFromString(daoDomainClass.getIdType(), httpServletRequest.getParameter("id_"+i));
				}
				ActionEvent actionEvent = new ActionEvent<>(ActionType.MAP);
				actionEvent.setArguments(ids);
				DaoEventStarter eventStarter = daoMethod.getEventStarter();
				if (eventStarter != null) {
					List<CodeMsg> error = eventStarter.onEventStart(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
				}
				DaoEventValidator eventValidator = daoMethod.getEventValidator();
				if (eventValidator != null) {
					List<CodeMsg> error = eventValidator.onEventValidate(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
				}
				Map result = (Map)daoMethod.invoke(reqVar.daoObject, new Object[]{ids});
				DaoEventFinisher eventFinisher = daoMethod.getEventFinisher();
				if (eventFinisher != null) {
					actionEvent.setResultObject(result);
					eventFinisher.onEventFinish(contextBean, actionEvent);
				}
				return Response.SUCCESS(result);
			}
		});
	}
	
	/**
	 * Calls any DAO method by name; the path segment is the method name looked up in doExecute.
	 */
	@RequestMapping(
		value={"/{daoName}/invoke/{methodName}"},
		method={RequestMethod.GET, RequestMethod.POST}
	)
	public Response invoke(
		@PathVariable String daoName,
		@PathVariable final String methodName
	) {
		// Unlike the fixed endpoints, the method name comes straight from the path, so any method
		// DaoManager can resolve for the DAO class is callable.
		return doExecute(daoName, methodName, new Executor<Response>() {
			@Override
			public Response execute(ReqVar reqVar, DaoMethod daoMethod) throws Exception {
				Class[] paramsType = daoMethod.getParameterTypes();
				String[] paramsAlias = daoMethod.getParameterAlias();
				boolean[] paramRequired = daoMethod.getParameterRequired();
				String[] paramDefaultVal = daoMethod.getParameterDefaultValue();
				
				// The number of arguments follows the alias list, and arrays from DaoMethod are
				// indexed in parallel by position.
				Object[] paramsObject = new Object[paramsAlias.length];
				for (int i=0; i<paramsObject.length; i++) {
					// A value is looked up first under the alias, then under the positional name
					// var_i, e.g. alias "name" at position 0 also accepts var_0.
					String reqValue = httpServletRequest.getParameter(paramsAlias[i]);
					if (reqValue == null) {
						reqValue = httpServletRequest.getParameter("var_"+i);
					}
						
					Object paramValue = null;
					if (reqValue != null) {
						paramValue = DaoManager.getValueFromString(paramsType[i], reqValue);
					} else {
						// A parameter fails only if it is required and its default is empty; the
						// message names the alias and adds "or var_i" when the alias differs from
						// it, e.g. "name or var_0 is required".
						if (paramRequired[i] && paramDefaultVal[i].length() == 0) {
							return Response.ERROR("03", paramsAlias[i] + (!paramsAlias[i].equals("var_"+i)?" or var_"+i:"")+" is required");
						}
						// An optional missing value, or a required one with a non-empty default,
						// is converted from the default string.
						paramValue = DaoManager.getValueFromString(paramsType[i], paramDefaultVal[i]);
					}
					paramsObject[i] = paramValue;
				}
				
				ActionEvent actionEvent = new ActionEvent<>(ActionType.INVOKE);
				actionEvent.setArguments(paramsObject);
				DaoEventStarter eventStarter = daoMethod.getEventStarter();
				if (eventStarter != null) {
					List<CodeMsg> error = eventStarter.onEventStart(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
				}
				DaoEventValidator eventValidator = daoMethod.getEventValidator();
				if (eventValidator != null) {
					List<CodeMsg> error = eventValidator.onEventValidate(contextBean, actionEvent);
					if (error != null && !error.isEmpty()) {
						return Response.ERROR(error);
					}
				}
				Object result = daoMethod.invoke(reqVar.daoObject, paramsObject);
				DaoEventFinisher eventFinisher = daoMethod.getEventFinisher();
				if (eventFinisher != null) {
					actionEvent.setResultObject(result);
					eventFinisher.onEventFinish(contextBean, actionEvent);
				}
				return Response.SUCCESS(result);
			}
		});
	}
	
	private Object getReqVar(String daoName) {
		Object daoObject = contextBean.getBean(daoName);
		Class<?> daoClass = null;
		// For a JDK proxy the class is loaded by the name that the invocation handler's toString
		// returns, so the handler must return a fully qualified class name.
		if (Proxy.isProxyClass(daoObject.getClass())) {
			Object invObject = Proxy.getInvocationHandler(daoObject);
			try {
				daoClass = Class.forName(invObject.toString());
			} catch (ClassNotFoundException e) {
				return Response.ERROR("01", "Cannot found class " + invObject.toString());
			}	
		} else {
			daoClass = daoObject.getClass();
		}
		// The domain class used by every endpoint comes only from this annotation on the resolved
		// DAO class.
		IdhDao idhDao = daoClass.getAnnotation(IdhDao.class);
		if (idhDao == null) {
			return Response.ERROR("02", "@IdhDao is not found");
		}
		
		Class<?> domainClass = idhDao.domainClass();
		ReqVar reqVar = new ReqVar();
		reqVar.daoObject = daoObject;
		reqVar.daoClass = daoClass;
		reqVar.domainClass = domainClass;
		
		return reqVar;
	}
	
	/**
	 * Endpoint-specific work run by doExecute inside its transaction; any exception it throws is
	 * rolled back and turned into code 99.
	 */
	private static interface Executor<T> {
		public T execute(ReqVar reqVar, DaoMethod daoMethod)  throws Exception;
	}
	
	private class ReqVar {
		private Object daoObject;
		private Class<?> daoClass;
		private Class<?> domainClass;
	}
	
	/**
	 * Like getReqVar, returns either the DaoMethod or a "02" Response naming the class and method.
	 */
	private Object getDaoMethod(Class<?> daoClass, String methodName) {
		DaoMethod daoMethod = DaoManager.getDaoMethod(daoClass, methodName);
		if (daoMethod == null) {
			return Response.ERROR("02", "Not found for " + daoClass.getName() + "." + methodName);
		}
		return daoMethod;
	}
	
	/**
	 * Convenience form that reads the header from the request bound to the current thread, if
	 * there is one.
	 */
	public static void setDomainIndex() {
		setDomainIndex(null);
	}
	
	/**
	 * With no request available the call does nothing, so DaoHandler keeps whatever index it
	 * already held.
	 */
	public static void setDomainIndex(HttpServletRequest request) {
		if (request == null) {
			request = RequestUtil.getHttpServletRequest();
			if (request == null) {
				return;
			}
		}
		// An absent or blank header leaves the index unchanged; only non-empty trimmed values are
		// applied.
		String hdIndex = request.getHeader(HEADER_DOMAIN_INDEX);
		hdIndex = hdIndex != null ? hdIndex.trim() : "";
		if (hdIndex.length() != 0) {
			// A non-numeric header makes Integer.parseInt throw NumberFormatException; inside
			// doExecute that is caught, rolled back and returned as code 99.
			Integer index = Integer.parseInt(hdIndex);
			DaoHandler.setDomainIndex(index);
		}
	}
	
	public static void setAuditor() {
		setAuditor(null);
	}
	
	/**
	 * With no request available the call does nothing; otherwise the Auditor-Id header is passed
	 * on as-is, even when it is absent.
	 */
	public static void setAuditor(HttpServletRequest request) {
		if (request == null) {
			request = RequestUtil.getHttpServletRequest();
			if (request == null) {
				return;
			}
		}
		String auditor = request.getHeader(HEADER_AUDITOR_ID);
		DaoHandler.setAuditor(auditor);		
	}
	
	/**
	 * Shared pipeline for all endpoints: bean and method lookup errors return before a transaction
	 * is opened, then the executor runs between begin and commit or rollback.
	 */
	private Response doExecute(String daoName, String methodName, Executor<Response> executor) {
		Object oReqVar = getReqVar(daoName);
		if (oReqVar instanceof Response) {
			return (Response)oReqVar;
		}
		
		ReqVar reqVar = (ReqVar)oReqVar;
		
		Object oDaoMethod = getDaoMethod(reqVar.daoClass, methodName);
		if (oDaoMethod instanceof Response) {
			return (Response)oDaoMethod;
		}
		
		DaoMethod daoMethod = (DaoMethod)oDaoMethod;
		// Each DaoMethod supplies its own transaction manager; PROPAGATION_REQUIRED joins a
		// transaction already active on the thread or starts a new one.
		PlatformTransactionManager transactionManager = daoMethod.getTransactionManager();
		DefaultTransactionDefinition defaultTransactionDefinition = new DefaultTransactionDefinition();
		defaultTransactionDefinition.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRED);
		// Headers are applied after the transaction starts, so a bad Domain-Index header is
		// handled by the rollback path below.
		TransactionStatus status = transactionManager.getTransaction(defaultTransactionDefinition);
		
		try {
			setDomainIndex(httpServletRequest);
			setAuditor(httpServletRequest);
			Response response = executor.execute(reqVar, daoMethod);
			// Error Responses returned by hooks or checks are normal returns, so the transaction
			// is still committed for them.
			if (!status.isCompleted()) {
				transactionManager.commit(status);
			}
			return response;
		} catch (Exception e) {
			// Logging happens before rollback, and only when a LogService bean exists.
			if (logService != null) {
				logService.log(LOG_NAME, LogService.Level.ERROR, e);
			}
			// The isCompleted check skips rollback when the transaction has already ended.
			if (!status.isCompleted()) {
				transactionManager.rollback(status);
			}
			// Integrity violations get a fixed message, while other exceptions return their
			// toString text under the same code 99.
			if (e instanceof DataIntegrityViolationException) {
				return Response.ERROR("99", "DataIntegrityViolationException");
			}
			return Response.ERROR("99", e + "");
		}
	}
	
	
	
}
