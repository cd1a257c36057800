/*
 * Receives OSGi log entries and prints those whose level name is enabled, to standard output, to a
 * file through LogWriter, or both. The constructor reads log.console, log.file and log.level from
 * the ini resources and, only if an output is on, registers with the LogReaderService and as a
 * service listener. logged names the level, reclassifies bundle state and service topic events as
 * OSGi, filters by the configured names and hands one aligned line to printText. destroy stops the
 * writer, flushing queued lines, and detaches from the reader.
 */
package org.weldero.logger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.weldero.resources.IResources;
import org.weldero.resources.ResourcesImpl;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

public class Logger implements LogListener, ServiceListener{

	private LogReaderService logReader = null;
	private BundleContext context = null;
	private boolean log_console = false;
	private boolean log_file = false;
	/**
	 * Names from log.level split on commas; while null no entry passes isLevelChecked, so nothing
	 * is printed.
	 */
	private String[] levels = null;
	/**
	 * Set by logged and overwritten by getEventTopic for the entry being handled.
	 */
	private String logLevel = null;
	private LogWriter log_writer = null;

	/**
	 * Integer levels beyond the four LogService ones, mapped to SQL and OSGi in logged.
	 */
	private final int LOG_SQL = 5;
	private final int LOG_OSGi = 6;
	
	private final String EMPTY = "";
	private final String SPACE = " ";
	private final String SPACES_3 = "   ";
	private final String ZERO = "0";
	private final String COMMA = ",";
	private final String COLON_SPACE = " : ";
	private final String LEVEL_error = "ERROR";
	private final String LEVEL_debug = "DEBUG";
	private final String LEVEL_info = "INFO";
	private final String LEVEL_warn = "WARNING";
	private final String LEVEL_osgi = "OSGi";
	private final String LEVEL_sql = "SQL";
	private final String BUNDLE_evt = "BundleEvent ";
	private final String FORMAT_time = "HH:mm:ss,SSS";

	private final String EVENT_topic = "event.topics";

	private final String LOG_console = "log.console";
	private final String LOG_file = "log.file";
	private final String LOG_level = "log.level";

	private final String[] STATES = {"INSTALLED","RESOLVED","STARTED","STOPPED"};
	private final String TEMPL_ref = " : '%s'";
	private final String SVC_reg = "ServiceEvent REGISTERED";
	private final String SVC_unreg = "ServiceEvent UNREGISTERING";
	
	public Logger(){
		
	}
	
	public Logger(BundleContext context){
		this.context = context;
		IResources resources = new ResourcesImpl();
		
		if(resources != null){
			String log_cs = resources.getIniParam(LOG_console);
			String log_fl = resources.getIniParam(LOG_file);
			String log_lv = resources.getIniParam(LOG_level);
			
			// Only a case-insensitive "true" turns an output on; a missing parameter leaves it
			// off.
			log_console = log_cs != null && log_cs.equalsIgnoreCase(Boolean.TRUE.toString());
			
			log_file = log_fl != null && log_fl.equalsIgnoreCase(Boolean.TRUE.toString());
	
			if(log_lv != null && log_lv.trim().length() > 0){
				levels = log_lv.split(COMMA);
			}
		}
		if(log_console || log_file){
			//LogReaderService	
			ServiceReference<?> logReference = context.getServiceReference(LogReaderService.class.getName());
			// Without a LogReaderService no listener is registered and the logger stays silent.
			if(logReference != null){
				logReader = (LogReaderService)context.getService(logReference);
				logReader.addLogListener(this);
				context.addServiceListener(this);
			}
		}
	}

	@Override
	public void serviceChanged(ServiceEvent event){
		switch(event.getType()){
			case ServiceEvent.MODIFIED:
				break;
				
			case ServiceEvent.MODIFIED_ENDMATCH:
				break;
				
			case ServiceEvent.REGISTERED:
				break;
				
			case ServiceEvent.UNREGISTERING:
				// Releases the framework's use of services that go away; other event types are
				// ignored.
				context.ungetService(event.getServiceReference());
				break;
		}
	}
	
	public void destroy(){
		if(log_writer != null){
			log_writer.stop();
		}
		if(logReader != null){
			logReader.removeLogListener(this);
		}
	}
	
	private boolean isLevelChecked(String level){
		boolean result = false;
		if(levels != null && levels.length > 0 && level != null){
			for(int i = 0; i < levels.length; i++){
				// Entries are trimmed and compared ignoring case, so "error, sql" enables ERROR
				// and SQL.
				if(level.equalsIgnoreCase(levels[i].trim())){
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	private boolean isOSGiState(String state){
		boolean result = false;
		for(int i = 0; i < STATES.length; i++){
			if(STATES[i].equalsIgnoreCase(state)){
				result = true;
				break;
			}
		}
		return result;
	}
	
	public void logged(LogEntry entry){
		String state =  extractBundleStateEvent(entry);
		switch(entry.getLevel()){
			case LogService.LOG_ERROR:
				logLevel = LEVEL_error;
				break;
			case LogService.LOG_DEBUG:
				logLevel = LEVEL_debug;
				break;
			case LogService.LOG_INFO:
				logLevel = LEVEL_info;
				// An INFO message such as "BundleEvent STARTED" carries one of STATES and is
				// reported as OSGi.
				if(isOSGiState(state)){
					logLevel = LEVEL_osgi;
				}
				break;
			case LogService.LOG_WARNING:
				logLevel = LEVEL_warn;
				break;
			case LOG_SQL:
				logLevel = LEVEL_sql;
				break;
			case LOG_OSGi:
				logLevel = LEVEL_osgi;
				break;
		}
		// Called after the switch because it may reset logLevel to OSGi for service events with
		// topics; calling it after the filter would check the wrong level.
		String ref = getEventTopic(entry);
		if(!isLevelChecked(logLevel)){
			return;
		}
		Date tm = new Date(entry.getTime());
		if(state != null){
			// Bundle events print as the symbolic name and state, for example "bundle.name :
			// STARTED".
			printText(tm, logLevel, new StringBuilder(String.valueOf(entry.getBundle().getSymbolicName())).append(COLON_SPACE).append(state).toString());
		}else{
			printText(tm, logLevel, new StringBuilder(String.valueOf(entry.getMessage())).append(ref).toString());
		}
	}
	
	private void printText(Date date, String level, String text){
		if(!log_console && !log_file){
			return;
		}
		String time = EMPTY;
		if(date != null){
			SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_time);											
			time = sdf.format(date);
		}
		// align the time column to 12 characters
		while(time.length() < 12){
			if(date != null){
				time += ZERO;
			}else{
				time += SPACE;
			}
		}
		while(time.length() < 12){
			time += ZERO;
		}
		// The level starts at column 15 and the text follows 3 spaces after column 25, as in
		// "12:03:04,005   INFO      "; WARNING, the longest name, still gets 3 pad spaces.
		while(time.length() < 15){
			time += SPACE;
		}
		time += level;
		while(time.length() < 25){
			time += SPACE;
		}
		StringBuilder line = new StringBuilder(time).append(SPACES_3).append(text);

		if(log_console){
			System.out.println(line.toString());
		}
		if(log_file){
			// The writer is created and started on the first file line.
			if(log_writer == null){
				log_writer = new LogWriter();
				log_writer.start();
			}
			log_writer.write(line.toString());
		}
	}
	
	
	private String extractBundleStateEvent(LogEntry entry){
		String state = null;
		if(entry.getMessage() != null && entry.getMessage().toLowerCase().indexOf(BUNDLE_evt.toLowerCase()) == 0){
			// "BundleEvent STARTED" gives "STARTED"; messages without the prefix give null.
			state = entry.getMessage().substring(BUNDLE_evt.length()).trim();
		}
		return state;
	}
	
	private String getEventTopic(LogEntry entry){
		String ref = EMPTY;
		ServiceReference<?> sr = entry.getServiceReference();
		if(sr != null){
			// Only REGISTERED and UNREGISTERING service messages are decorated, and only when the
			// reference has an event.topics key, matched ignoring case.
			if(SVC_reg.equalsIgnoreCase(entry.getMessage()) || SVC_unreg.equalsIgnoreCase(entry.getMessage())){
				String keys[] = sr.getPropertyKeys();
				for(int i = 0; i < keys.length; i++){
					if(keys[i].equalsIgnoreCase(EVENT_topic)){
						Object topics = sr.getProperty(keys[i]);
						// A String[] value of a and b becomes " : 'a,b'"; any other value is
						// formatted with %s.
						ref = String.format(TEMPL_ref, topics instanceof String[] ? String.join(COMMA, (String[])topics) : topics);
						logLevel = LEVEL_osgi;
						break;
					}
				}
			}
		}
		return ref;
	}
}
