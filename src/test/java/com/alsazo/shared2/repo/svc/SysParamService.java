package com.alsazo.shared2.repo.svc;

import com.alsazo.common2.annotation.IdhAlias;
import com.alsazo.common2.annotation.IdhInvoker;
import com.alsazo.common2.annotation.IdhService;
import com.alsazo.common2.dto.Page;
import com.alsazo.shared2.dao.SysParamDao;
import com.alsazo.shared2.domain.SysParam;
import com.alsazo.shared2.hibernate.CriteriaVisitor;
import com.alsazo.shared2.hibernate.OrderSpec;
import com.alsazo.shared2.repo.ServiceHandler;
import com.alsazo.shared2.repo.lib.DomainMapper;
import com.alsazo.shared2.repo.lib.ServiceInvoker;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/** The caller's service declarations for ServiceHandlerTest. */
@IdhService(daoClass = SysParamDao.class)
public interface SysParamService {

	SysParam save(SysParam p);

	/**
	 * The service method is named one, but the alias makes it run the DAO's
	 * getBySystemCodeAndParamCode with the same two arguments.
	 */
	@IdhAlias("getBySystemCodeAndParamCode")
	SysParam one(Integer systemCode, Integer paramCode);

	@IdhInvoker(CountInvoker.class)
	Object count(Integer systemCode);

	@IdhInvoker(SaveBothInvoker.class)
	void saveBoth(SysParam a, SysParam b);

	/**
	 * Runs the DAO's get and converts the SysParam it returns with Mapper.toDto.
	 */
	@IdhService(mapper = Mapper.class) @IdhAlias("get")
	Dto dto(String id);

	@IdhService(mapper = Mapper.class) @IdhAlias("findBySystemCode")
	List<Dto> dtoList(Integer systemCode);

	@IdhService(mapper = Mapper.class) @IdhAlias("getMapBySystemCode")
	Map<Integer, Dto> dtoMap(Integer systemCode);

	@IdhService(mapper = Mapper.class) @IdhAlias("page")
	Page<Dto> dtoPage(Page<SysParam> page, SysParam filters, OrderSpec order, CriteriaVisitor<SysParam> visitor);

	@IdhService(mapper = Mapper.class, toDomain = true) @IdhInvoker(DtoInvoker.class)
	List<SysParam> domains(Integer systemCode);

	/**
	 * code holds the system code, not the parameter code.
	 */
	class Dto implements Serializable {
		public String id;
		public Integer code;
		public String value;
	}

	class Mapper extends DomainMapper<SysParam, Dto, String> {
		public Dto toDto(SysParam d) {
			Dto t = new Dto();
			t.id = d.getId();
			t.code = d.getSystemCode();
			t.value = d.getValue();
			return t;
		}
		public SysParam toDomain(Dto t) {
			SysParam d = new SysParam();
			d.setId(t.id);
			d.setSystemCode(t.code);
			d.setValue(t.value);
			return d;
		}
	}

	/** Counts with the session it is given; fails outside a transaction. */
	class CountInvoker implements ServiceInvoker {
		@SuppressWarnings("unchecked")
		public <T> T invoke(ServiceHandler h, Session s, Object... args) {
			// isActualTransactionActive reports whether a Spring transaction is bound to the
			// current thread. This check fails fast before any query is built when the invoker
			// runs outside one.
			if (!TransactionSynchronizationManager.isActualTransactionActive()) {
				throw new IllegalStateException("no transaction");
			}
			// The rowCount projection makes uniqueResult a single number, for example 2 for two
			// rows with that system code. The unchecked cast passes it to the caller unchanged as
			// the declared Object.
			return (T)s.createCriteria(SysParam.class).add(Restrictions.eq("systemCode", args[0])).setProjection(Projections.rowCount()).uniqueResult();
		}
	}

	class SaveBothInvoker implements ServiceInvoker {
		public <T> T invoke(ServiceHandler h, Session s, Object... args) {
			// The DAO is taken from the handler's context. Both saves go through it, and the flush
			// sends the pending SQL inside invoke, so database errors surface here rather than at
			// commit.
			SysParamDao dao = h.getContextBean(SysParamDao.class);
			dao.save((SysParam)args[0]);
			dao.save((SysParam)args[1]);
			s.flush();
			return null;
		}
	}

	class DtoInvoker implements ServiceInvoker {
		@SuppressWarnings("unchecked")
		public <T> T invoke(ServiceHandler h, Session s, Object... args) {
			// args[0] must be an Integer system code. A fresh Mapper converts the whole finder
			// result in one call.
			return (T)new Mapper().toListDto(h.getContextBean(SysParamDao.class).findBySystemCode((Integer)args[0]));
		}
	}
}
