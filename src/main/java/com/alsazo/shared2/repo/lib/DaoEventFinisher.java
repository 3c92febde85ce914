/*
 * Hook that receives a context and an action event for an entity keyed by ID, and returns nothing.
 */
package com.alsazo.shared2.repo.lib;

import com.alsazo.shared2.bean.ContextBean;
import com.alsazo.shared2.domain.base.BaseDomain;
import com.alsazo.shared2.event.ActionEvent;

import java.io.Serializable;

public interface DaoEventFinisher<ET extends BaseDomain<ID>, ID extends Serializable> {

	public void onEventFinish(ContextBean context, ActionEvent<ET, ID> event);
	
}
