/*
 * Queues log lines in memory and appends them to logs/log.txt from one background thread, so
 * callers of write never touch the file. The thread created by start drains the shared queue in
 * portions and renames the file with a timestamp once it reaches LOG_SIZE. stop clears the running
 * flag and waits for the thread, which keeps writing until the queue is empty.
 */
package org.weldero.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class LogWriter {

	private Thread logThread = null;
	private boolean running = false;
	private String DATE_FORMAT = "yyyyMMdd_HHmmss";
	private SimpleDateFormat sdf = null;
	private String filePath = null;
	private String LOG_DIR = "logs";
	private String FILE_log = "log";
	private String FILE_EXT_txt = ".txt";
	private final String CRLF  = "\r\n";
	private final String SLASH = "/";
	private final char CHAR_POINT = '.'; 
	/**
	 * Checked only after each append, so a file can exceed this by up to one portion before it is
	 * renamed.
	 */
	public int LOG_SIZE = 800 * 1024; // 800K
	private final int QUEUE_SIZE = 100;
	private final int QUEUE_INCREMENT = 10;
	/**
	 * Shared between callers of write and the writer thread; each add, get and remove is a
	 * synchronized Vector call.
	 */
	private Vector<String> queue = new Vector<String>(QUEUE_SIZE, QUEUE_INCREMENT);
	
	
	public LogWriter(){
		File logDir = new File(LOG_DIR);
		if(!logDir.exists() || !logDir.isDirectory()){
			logDir.mkdir();
		}
		// Resolves to logs/log.txt relative to the working directory.
		filePath = new StringBuilder(LOG_DIR).append(SLASH).append(FILE_log).append(FILE_EXT_txt).toString();
		sdf = new SimpleDateFormat(DATE_FORMAT);
	}
	
	public void write(String text){
		queue.add(text);
	}
	
	public void stop(){
		this.running = false;
		if(logThread != null){
			try{
				// let the thread write what is still queued
				logThread.join();
			}catch(InterruptedException e){
				
			}
		}
	}
	public boolean isRunning(){
		return this.running;
	}
	
	public void start(){
		running = true;
		if(logThread == null){
			logThread = new Thread(new Runnable(){
				public void run(){
					StringBuilder text = new StringBuilder();
					try{
						while(LogWriter.this.running || LogWriter.this.queue.size() > 0){
							while(LogWriter.this.queue.size() > 0 || text.length() > 0){
								int step = 0;
								// write the queue in portions
								while(LogWriter.this.queue.size() > 0){
									text.append(LogWriter.this.queue.get(0)).append(CRLF);
									LogWriter.this.queue.remove(0);
									// step is tested before it is incremented, so the break comes
									// on the 77th line, capping a portion at 77 lines.
									if(step++ > QUEUE_SIZE * 0.75){
										break;
									}
								}
								try{
									PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)));
									out.print(text.toString());
									out.flush();
									out.close();
								}catch(IOException e){
									// keep the lines and try again after the pause
									break;
								}
								// rotate the log file once it reaches LOG_SIZE
								File file = new File(filePath);
								if(file.length() >= LOG_SIZE){
									// Moves the full file to logs/log.<yyyyMMdd_HHmmss>.txt; the
									// next append creates a fresh log.txt.
									file.renameTo(new File(new StringBuilder(LOG_DIR).append(SLASH).append(FILE_log).append(CHAR_POINT).append(sdf.format(new Date())).append(FILE_EXT_txt).toString()));
								}
								// Reached only after a successful append; on an IOException the
								// break above skips this, so the unwritten text stays for the
								// retry.
								text.setLength(0);
								if(!LogWriter.this.running && LogWriter.this.queue.size() == 0){
									return;
								}
							}
							Thread.sleep(1000);
						}
					}catch(InterruptedException e){
						
					}
				}
			});
		}
		logThread.start();
	}
}
