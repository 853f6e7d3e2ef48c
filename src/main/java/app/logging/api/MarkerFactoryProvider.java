/*
 * Names a source and hands out its slf4j marker factory.
 */
package app.logging.api;

import org.slf4j.IMarkerFactory;

public interface MarkerFactoryProvider {

	String getName();

	IMarkerFactory getMarkerFactory();
}
