/*
 * Hook that receives a context and an action event for an entity keyed by ID, and returns a list
 * of code/message entries.
 */
package com.alsazo.shared2.repo.lib;

import com.alsazo.common2.dto.CodeMsg;
import com.alsazo.shared2.bean.ContextBean;
import com.alsazo.shared2.domain.base.BaseDomain;
import com.alsazo.shared2.event.ActionEvent;

import java.io.Serializable;
import java.util.List;

public interface DaoEventStarter<ET extends BaseDomain<ID>, ID extends Serializable> {

	public List<CodeMsg> onEventStart(ContextBean context, ActionEvent<ET, ID> event);
	
}
