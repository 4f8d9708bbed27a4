/*
 * Hands out java.util.logging loggers whose resource bundle is the LocalStrings bundle in the
 * logger's own package. By default it only uses the JVM's existing LogManager. When that is
 * switched off before the first call, the first call instead loads the patch logging properties or
 * a built-in default. It then adds to the root logger an appending file handler at FINE and a
 * System.out handler at INFO that prints only the message. State is static and shared, and
 * getLogger is synchronized so that setup runs once.
 */
package com.talvazo.patch.log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class PatchLoggerFactory {
	private static final String PROPS_NAME = "LocalStrings";
	/**
	 * True means loggers come from the existing LogManager with no handler setup; the flag must be
	 * set before the first getLogger call to have any effect.
	 */
	private static boolean useExistingLogManager = true;
	private static LogManager manager = null;
	/**
	 * Kept so closeFileHandler can release the log file; it stays null until the one-time setup
	 * gets this far.
	 */
	private static FileHandler fileHandler = null;
	
	public static Logger getLogger() {
		return getLogger(PatchLoggerFactory.class.getName());
	}

	public synchronized static Logger getLogger(String name) {
		if(useExistingLogManager) {
			if (manager == null) {
				manager = LogManager.getLogManager();
			}
			// The bundle name is the logger's package plus ".LocalStrings". For example,
			// "com.talvazo.patch.log.PatchLoggerFactory" gives "com.talvazo.patch.log.LocalStrings". A
			// name with no '.' makes substring throw.
			String props = name.substring(0, name.lastIndexOf('.')) + "."
					+ PROPS_NAME;
			// Logger.getLogger throws MissingResourceException when no bundle of that name can be
			// found.
			return Logger.getLogger(name, props);
		}
		

		// manager is non-null after any earlier call, so this setup runs at most once, and never
		// after a call made while the flag was true.
		if (manager == null) {
			FileInputStream configStream = null;
			try {
				String configPath = Constants.PATCH_LOG_PROPERTIES_PATH;
				File configFile = new File(configPath);
				manager = LogManager.getLogManager();
				
				if(configFile.exists()) {
					configStream = new FileInputStream(configFile);
					manager.readConfiguration(configStream);
				} else {
					System.out.println(String.format("Patch logging config file %s does not exist, default configuration will be used instead.", configPath));
					manager.readConfiguration(getDefaultPatchLoggingConfiguration());
				}
				
				String logFilePath = Constants.PATCH_LOG_PATH;
				File logFile = new File(logFilePath);
				if(!logFile.getParentFile().exists()) {
					logFile.getParentFile().mkdir();
				}
				if(!logFile.exists()) {
					logFile.createNewFile();
				}
				// Opened in append mode, so log lines from earlier runs are kept.
				fileHandler = new FileHandler(logFilePath, true);
				fileHandler.setLevel(Level.FINE);
				fileHandler.setFormatter(new SimpleFormatter());
				Logger rootLogger = Logger.getLogger("");
				// The root level follows the file handler's FINE so that FINE records reach it;
				// the console handler then drops anything below INFO.
				rootLogger.setLevel(fileHandler.getLevel());
				rootLogger.addHandler(fileHandler);
				
				StreamHandler consoleHandler = new ConsoleHandler();
				consoleHandler.setLevel(Level.INFO);
				rootLogger.addHandler(consoleHandler);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (configStream != null) {
					try {
						configStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		String props = name.substring(0, name.lastIndexOf('.')) + "."
				+ PROPS_NAME;
		Logger logger = Logger.getLogger(name, props);
		logger.setUseParentHandlers(true);
		return logger;
	}
	
	public static void closeFileHandler(){
		if(fileHandler != null)
			fileHandler.close();
	}
	
	/**
	 * Prints only the formatted message plus a newline to System.out, and flushes after every
	 * record and error report so output shows at once.
	 */
	private static class ConsoleHandler extends StreamHandler{
		public ConsoleHandler() {
			super(new UnclosedOutputStream(System.out), new SimpleFormatter(){
				public String format(LogRecord record) {
					return formatMessage(record) + "\n";
				}				
			});
		}
		
		public synchronized void publish(LogRecord record) {
			super.publish(record);
			flush();
		}
		
		protected void reportError(String msg, Exception ex, int code) {
			super.reportError(msg, ex, code);
			flush();
		}
	}
	
	// Keeps the wrapped stream (System.out) open when the handler is closed.
	private static class UnclosedOutputStream extends OutputStream{
		private OutputStream delegate;

		public UnclosedOutputStream(OutputStream delegate) {
			this.delegate = delegate;
		}

		@Override
		public void write(int b) throws IOException {
			delegate.write(b);
		}

		public void write(byte[] b) throws IOException {
			delegate.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			delegate.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			delegate.flush();
		}

		public void close() throws IOException {
			
		}
		
	}
	
	public static void setUseExistingLogManager(boolean useExistingLogManager) {
		PatchLoggerFactory.useExistingLogManager = useExistingLogManager;
	}
	
	/**
	 * Supplies default FileHandler properties when no config file exists; the handler created in
	 * getLogger is given its own path, so the patch log file comes from PATCH_LOG_PATH.
	 */
	private static InputStream getDefaultPatchLoggingConfiguration() {
		StringBuilder sb = new StringBuilder();
		sb.append("java.util.logging.FileHandler.pattern = %h/java%u.log\n");
		sb.append("java.util.logging.FileHandler.limit = 50000\n");
		sb.append("java.util.logging.FileHandler.count = 1\n");
		sb.append("java.util.logging.FileHandler.formatter = java.util.logging.SimpleFormatter\n");
		return new ByteArrayInputStream(sb.toString().getBytes());
	}
}
