/*
 * Same signature as the starter hook except for the method name: it takes a context and an event
 * and returns CodeMsg entries.
 */
package com.alsazo.shared2.repo.lib;

import com.alsazo.common2.dto.CodeMsg;
import com.alsazo.shared2.bean.ContextBean;
import com.alsazo.shared2.domain.base.BaseDomain;
import com.alsazo.shared2.event.ActionEvent;

import java.io.Serializable;
import java.util.List;

public interface DaoEventValidator<ET extends BaseDomain<ID>, ID extends Serializable> {

	public List<CodeMsg> onEventValidate(ContextBean context, ActionEvent<ET, ID> event);
	
}
