/*
 * Writes log4j entries under one logger name and drops entries below a configured level.
 */
package com.alsazo.shared2.service.impl;

import com.alsazo.shared2.service.LogService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class LogServiceImpl implements LogService, InitializingBean {

	private Logger logger;
	
	private String name;
	
	private LogService.Level level = LogService.Level.DEBUG;

	public void setName(String name) {
		this.name = name;
	}
	
	public void setLevel(LogService.Level level) {
		this.level = level;
	}

	/**
	 * The trimmed name must be non-blank. The logger is bound only here, so log fails if called
	 * before this.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		name = name != null ? name.trim() : "";
		if ("".equals(name)) {
			throw new Exception("Log name is required");
		}
		logger = Logger.getLogger(name);
	}

	@Override
	public void log(String title, Level level, String message, Throwable throwable) {
		if (level.getPriority() < this.level.getPriority()) {
			return;
		}
		// A null message leaves only the title, but the Throwable overload passes "", so title "X"
		// logs as "X >> ".
		logger.log(
			level.getLevel(), 
			title + (message != null ? " >> " + message : ""),
			throwable
		);
	}
	
	@Override
	public void log(String title, Level level, String message) {
		log(title, level, message, null);
	}
	
	@Override
	public void log(String title, Level level, Throwable throwable) {
		log(title, level, "", throwable);
	}
	
}
