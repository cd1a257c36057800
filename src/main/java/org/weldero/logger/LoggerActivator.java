/*
 * Creates the Logger when the bundle starts and destroys it on stop, flushing any queued file
 * lines.
 */
package org.weldero.logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class LoggerActivator implements BundleActivator {

	private Logger logger;
	
	@Override
	public void start(BundleContext context) throws Exception {
		logger = new Logger(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		logger.destroy();
	}

}
