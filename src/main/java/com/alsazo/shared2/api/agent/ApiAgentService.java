/*
 * Contract for discovering the application's endpoints, filtering or paging them, and listing a
 * class's bindable property paths.
 */
package com.alsazo.shared2.api.agent;

import com.alsazo.common2.dto.Page;

import java.util.List;

public interface ApiAgentService {

	Page<ApiAgentMapping> page(Page<ApiAgentMapping> page, Boolean annotation, String pattern, ApiAgentType type) throws Exception;
	
	List<ApiAgentMapping> list(Boolean annotation, String pattern, ApiAgentType type) throws Exception;

	List<ApiAgentParameter> parameter(String clazz, Integer deep) throws Exception;
	
}
