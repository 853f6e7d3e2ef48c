package app.logging.api;

import org.slf4j.ILoggerFactory;

/**
 * 提供 slf4j 门面的 {@link ILoggerFactory} 实现。
 */
public interface LoggerFactoryProvider {

	String getName();

	/**
	 * Supplies the factory from which slf4j loggers are obtained.
	 */
	ILoggerFactory getLoggerFactory();
}
