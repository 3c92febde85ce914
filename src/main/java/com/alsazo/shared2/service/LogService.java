/*
 * Logging contract keyed by category, with its own Level enum that wraps log4j levels and gives
 * each an int priority from 0 (ALL) to 7 (OFF).
 */
package com.alsazo.shared2.service;

public interface LogService {

	public enum Level {
		
		ALL(org.apache.log4j.Level.ALL, 0),
		TRACE(org.apache.log4j.Level.TRACE, 1),
		DEBUG(org.apache.log4j.Level.DEBUG, 2),
		INFO(org.apache.log4j.Level.INFO, 3),
		WARN(org.apache.log4j.Level.WARN, 4),
		ERROR(org.apache.log4j.Level.ERROR, 5),
		FATAL(org.apache.log4j.Level.FATAL, 6),
		OFF(org.apache.log4j.Level.OFF, 7);
		
		private final org.apache.log4j.Level level;
		private final int priority;
		
		private Level(org.apache.log4j.Level level, int priority) {
			this.level = level;
			this.priority = priority;
		}
		
		public org.apache.log4j.Level getLevel() {
			return level;
		}
		
		public int getPriority() {
			return priority;
		}
		
		/**
		 * Linear search over the constants. It returns null for any priority outside 0 to 7:
		 * getLevel(3) is INFO, getLevel(8) is null.
		 */
		public static Level getLevel(int priority) {
			for (Level l : values()) {
				if (l.getPriority() == priority) {
					return l;
				}
			}
			return null;
		}
		
	}
	
	/**
	 * The two shorter overloads leave out either the throwable or the message.
	 */
	public void log(String category, Level level, String message, Throwable throwable);
	
	public void log(String category, Level level, String message);
	
	public void log(String category, Level level, Throwable throwable);
	
}
