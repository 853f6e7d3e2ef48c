/*
 * Extends the slf4j Logger with integer levels and one call that logs at any of them.
 */
package app.logging.api;

import org.slf4j.Marker;

/**
 * 带数值级别的日志接口。
 */
public interface LeveledLogger extends org.slf4j.Logger {

	/**
	 * Levels rise in steps of ten, from trace at zero to error at forty.
	 */
	public static final int LEVEL_TRACE = 0;
	public static final int LEVEL_DEBUG = 10;
	public static final int LEVEL_INFO = 20;
	public static final int LEVEL_WARN = 30;
	public static final int LEVEL_ERROR = 40;

	/**
	 * 按给定级别输出一条日志，附带标记、调用方类名、参数与异常。
	 */
	void logMessage(Marker marker, String fqcn, int level, String message, Object[] argArray,
					Throwable t);
}
