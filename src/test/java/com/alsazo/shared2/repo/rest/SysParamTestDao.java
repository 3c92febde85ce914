/*
 * Declares an audited SysParam DAO with three methods. The first looks up a map by ids. The second
 * is a save aliased as "save" whose starter, validator and finisher are all the nested Hooks
 * class. The third looks up by system and parameter code: its first argument is exposed as the
 * required "code" and its second as "param", defaulting to "1". Hooks appends a line to a shared
 * list on each call, so a test can read back which hooks ran and in what order.
 */
package com.alsazo.shared2.repo.rest;

import com.alsazo.common2.annotation.IdhAlias;
import com.alsazo.common2.annotation.IdhAudit;
import com.alsazo.common2.annotation.IdhDao;
import com.alsazo.common2.dto.CodeMsg;
import com.alsazo.shared2.bean.ContextBean;
import com.alsazo.shared2.domain.SysParam;
import com.alsazo.shared2.event.ActionEvent;
import com.alsazo.shared2.repo.lib.DaoEventFinisher;
import com.alsazo.shared2.repo.lib.DaoEventStarter;
import com.alsazo.shared2.repo.lib.DaoEventValidator;
import java.util.*;

/** A second, audited DAO of SysParam for DaoControllerTest: map, hooks and a required parameter. */
@IdhDao(domainClass = SysParam.class)
@IdhAudit
public interface SysParamTestDao {

	Map<String, SysParam> map(Object[] ids);

	@IdhAlias(value = "save", starter = Hooks.class, validator = Hooks.class, finisher = Hooks.class)
	SysParam save(SysParam p);

	SysParam getBySystemCodeAndParamCode(@IdhAlias(value = "code", required = true) Integer systemCode,
			@IdhAlias(value = "param", defaultValue = "1") Integer paramCode);

	/** Refuses a value "no-start" or "no-valid"; the starter sets the description. */
	class Hooks implements DaoEventStarter<SysParam, String>, DaoEventValidator<SysParam, String>, DaoEventFinisher<SysParam, String> {
		/**
		 * The list is static and synchronized, so every Hooks instance and every test share it,
		 * and nothing here ever clears it. A test that reads it must clear it first or allow for
		 * entries left by earlier calls.
		 */
		public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

		public List<CodeMsg> onEventStart(ContextBean c, ActionEvent<SysParam, String> e) {
			CALLS.add("start " + e.getAction());
			// The description is set before the refusal check, so even a refused entity comes out
			// with "started".
			e.getNewEntity().setDescription("started");
			// Returning null means no objection. A value of "no-start" yields one CodeMsg with
			// code S1.
			return "no-start".equals(e.getNewEntity().getValue()) ? Arrays.asList(new CodeMsg("S1", "refused")) : null;
		}

		public List<CodeMsg> onEventValidate(ContextBean c, ActionEvent<SysParam, String> e) {
			// The old value is appended only when an old entity exists, e.g. "validate <action>
			// old=a". A create with no old entity logs just "validate <action>".
			CALLS.add("validate " + e.getAction() + (e.getOldEntity() != null ? " old=" + e.getOldEntity().getValue() : ""));
			return "no-valid".equals(e.getNewEntity().getValue()) ? Arrays.asList(new CodeMsg("V1", "invalid")) : null;
		}

		public void onEventFinish(ContextBean c, ActionEvent<SysParam, String> e) {
			// Records only whether a result object was present, as "true" or "false", not the
			// result itself.
			CALLS.add("finish " + e.getAction() + " " + (e.getResultObject() != null));
		}
	}
}
