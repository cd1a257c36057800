/*
 * These tests start one Felix framework per class with the Felix Log Service, then redirect
 * System.out into an in-memory buffer that all tests share. Each test starts the same activator
 * before it runs and stops it afterwards. Tests find their own output by a per-instance mark, so
 * lines left by earlier tests do not matter. Because delivery is asynchronous, most checks poll
 * the console or log files through await and do not read them once.
 */
package org.weldero.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogService;

/** Runs LoggerActivator in a real Felix framework with the Felix Log Service and the shipped weldero.ini. */
public class LoggerTest {

	private static final PrintStream STDOUT = System.out;
	/**
	 * This buffer is never cleared, so each check must match this test's mark and not count lines.
	 */
	private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private static Felix felix;
	private static BundleContext context;
	private static LogService log;
	private final LoggerActivator activator = new LoggerActivator();
	/**
	 * nanoTime makes the messages of each test instance unique in both the shared console and the
	 * log file.
	 */
	private final String mark = "mark" + System.nanoTime();

	@BeforeClass
	public static void startFelix() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		// The cache is cleaned on first init so that bundles from an earlier run are not reused.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// The system bundle exports the log API, so the installed log bundle and this test share
		// one LogService type.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.log;version=1.5.0");
		// The framework passes DEBUG entries on, so any drop in unlistedDebugIsDropped comes from
		// the logger itself.
		config.put("org.osgi.service.log.admin.loglevel", "DEBUG");
		felix = new Felix(config);
		felix.start();
		context = felix.getBundleContext();
		context.installBundle("file:target/felix/org.apache.felix.log.jar").start();
		log = context.getService(context.getServiceReference(LogService.class));
		// Output is redirected only after startup, and autoflush makes each line visible to
		// toString at once.
		System.setOut(new PrintStream(console, true));
	}

	@AfterClass
	public static void stopFelix() throws Exception {
		System.setOut(STDOUT);
		felix.stop();
		// Waits at most 10 seconds for the framework to shut down.
		felix.waitForStop(10000);
	}

	@Before
	public void startLogger() throws Exception {
		activator.start(context);
	}

	@After
	public void stopLogger() throws Exception {
		activator.stop(context);
	}

	private static String file(File file) throws Exception {
		// An absent file reads as empty text, so await keeps polling and does not throw.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	private static boolean has(String text, String level, String message) {
		// Matches one whole line of the form HH:mm:ss,SSS, three spaces, the level padded to 10
		// characters, three spaces, then the message. An example is "10:36:23,005   ERROR"
		// followed by 8 spaces and the message. The quoted part makes regex characters in the
		// message literal.
		return Pattern.compile("(?m)^\\d\\d:\\d\\d:\\d\\d,\\d{3}   " + Pattern.quote(String.format("%-10s   %s", level, message)) + "$").matcher(text).find();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Checks up to 100 times, 100 ms apart (about 10 seconds), then asserts one last check.
		for(int i = 0; i < 100 && !condition.call(); i++){
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	private void logLevels() {
		log.log(LogService.LOG_ERROR, mark + "error");
		log.log(LogService.LOG_WARNING, mark + "warning");
		log.log(LogService.LOG_INFO, mark + "info");
		// Levels 5 and 6 lie past LOG_DEBUG (4), and hasLevels expects them printed as SQL and
		// OSGi.
		log.log(5, mark + "sql");
		log.log(6, mark + "osgi");
	}

	private boolean hasLevels(String text) {
		return has(text, "ERROR", mark + "error") && has(text, "WARNING", mark + "warning") && has(text, "INFO", mark + "info")
				&& has(text, "SQL", mark + "sql") && has(text, "OSGi", mark + "osgi");
	}

	@Test
	public void consolePrintsListedLevels() throws Exception {
		logLevels();
		await(() -> hasLevels(console.toString()));
	}

	@Test
	public void timeKeepsLeadingZerosOfMilliseconds() throws Exception {
		// A millisecond value of 5 must print as "005", not "5".
		long time = new SimpleDateFormat("HH:mm:ss,SSS").parse("10:36:23,005").getTime();
		// The proxy answers only getTime, getLevel and getMessage, and returns null for every
		// other method.
		LogEntry entry = (LogEntry)Proxy.newProxyInstance(LogEntry.class.getClassLoader(), new Class<?>[]{LogEntry.class},
				(proxy, method, args) -> method.getName().equals("getTime") ? (Object)time
						: method.getName().equals("getLevel") ? (Object)LogService.LOG_ERROR : method.getName().equals("getMessage") ? mark : null);
		Logger logger = new Logger(context);
		logger.logged(entry);
		logger.destroy();
		assertTrue(has(console.toString(), "ERROR", mark) && console.toString().contains("10:36:23,005   ERROR"));
	}

	@Test
	public void unlistedDebugIsDropped() throws Exception {
		// Waiting for the later ERROR line gives the earlier DEBUG entry time to arrive before its
		// absence is asserted.
		log.log(LogService.LOG_DEBUG, mark + "debug");
		log.log(LogService.LOG_ERROR, mark + "error");
		await(() -> has(console.toString(), "ERROR", mark + "error"));
		assertFalse(console.toString().contains(mark + "debug"));
	}

	@Test
	public void fileGetsTheSameLines() throws Exception {
		logLevels();
		await(() -> hasLevels(file(new File("logs", "log.txt"))));
	}

	@Test
	public void fileIsRotatedAtLogSize() throws Exception {
		LogWriter writer = new LogWriter();
		// A 10-byte limit makes a single write large enough to force rotation into a file with an
		// 8-digit and 6-digit stamp.
		writer.LOG_SIZE = 10;
		writer.start();
		writer.write(mark);
		await(() -> {
			for(File file : new File("logs").listFiles()){
				if(file.getName().matches("log\\.\\d{8}_\\d{6}\\.txt") && file(file).contains(mark)){
					return true;
				}
			}
			return false;
		});
		writer.stop();
	}

	@Test
	public void fileWriteIsRetriedAfterAFailure() throws Exception {
		// The directory does not exist yet, so the first write attempt fails.
		File dir = new File("target", mark);
		LogWriter writer = new LogWriter();
		// Reflection redirects the private file path before start, while no writes have happened.
		Field path = LogWriter.class.getDeclaredField("filePath");
		path.setAccessible(true);
		path.set(writer, dir + "/log.txt");
		writer.start();
		writer.write(mark);
		// This sleep lets at least one attempt fail before the directory appears.
		Thread.sleep(1500);
		dir.mkdir();
		await(() -> file(new File(dir, "log.txt")).contains(mark));
		writer.stop();
	}

	@Test
	public void bundleEventsAreLoggedAtOSGiLevel() throws Exception {
		Bundle bundle = context.installBundle("file:target/felix/org.apache.felix.gogo.runtime.jar");
		bundle.start();
		bundle.stop();
		bundle.uninstall();
		await(() -> has(console.toString(), "OSGi", "org.apache.felix.gogo.runtime : STARTED")
				&& has(console.toString(), "OSGi", "org.apache.felix.gogo.runtime : STOPPED"));
	}

	@Test
	public void serviceTopicIsLoggedAtOSGiLevel() throws Exception {
		ServiceRegistration<String> registration = context.registerService(String.class, mark,
				new Hashtable<String, Object>(Collections.singletonMap("event.topics", mark + "/topic")));
		ServiceRegistration<String> topics = context.registerService(String.class, mark,
				new Hashtable<String, Object>(Collections.singletonMap("event.topics", new String[]{mark + "/a", mark + "/b"})));
		await(() -> has(console.toString(), "OSGi", "ServiceEvent REGISTERED : '" + mark + "/topic'")
				&& has(console.toString(), "OSGi", "ServiceEvent REGISTERED : '" + mark + "/a," + mark + "/b'"));
		// Unregistering keeps these services from outliving the test.
		registration.unregister();
		topics.unregister();
	}

	@Test
	public void stopEndsLogging() throws Exception {
		log.log(LogService.LOG_ERROR, mark + "before");
		await(() -> has(console.toString(), "ERROR", mark + "before"));
		// Stopping here means @After calls stop a second time on the same activator.
		activator.stop(context);
		log.log(LogService.LOG_ERROR, mark + "after");
		// The absence of a line cannot be awaited, so the test waits a fixed time first.
		Thread.sleep(1500);
		assertFalse(console.toString().contains(mark + "after"));
		// Reaches the private logger and its writer to check that stop also halted the writer.
		Field logger = LoggerActivator.class.getDeclaredField("logger");
		Field writer = Logger.class.getDeclaredField("log_writer");
		logger.setAccessible(true);
		writer.setAccessible(true);
		assertFalse(((LogWriter)writer.get(logger.get(activator))).isRunning());
	}
}
