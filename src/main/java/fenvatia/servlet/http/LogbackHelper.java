/*
 * Builds and reconfigures logback loggers at runtime and reports which files they write to.
 * createLoggerFor attaches a new rolling-file, file or console appender to a named logger.
 * configure reloads the logger context from a Joran XML file and restarts its rolling appenders.
 * getAppenderFiles and getRootLogFile read file paths back from the configured appenders. Every
 * method casts SLF4J's factory or loggers to logback types, so logback must be the SLF4J backend.
 */
package fenvatia.servlet.http;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.LoggerFactory;

public class LogbackHelper {
	/**
	 * Time and level, then thread, NDC value and caller file and line padded to 60 characters,
	 * then the message.
	 */
	public static final String			DEFAULT_PATTERN_LAYOUT		=	"%d{HH:mm:ss.SSS} %-5level %-60(%thread %X{NDC} \\(%logger{0}.java:%L\\)) - %msg%n";
	
	public static Logger createLoggerFor(String loggerName, String file) {
		return createLoggerFor(loggerName, file, AppenderType.RollingFile, false);
	}
	
	public static Logger createLoggerFor(String loggerName, String file, AppenderType appenderType) {
		return createLoggerFor(loggerName, file, appenderType, false);
	}
	
	/**
	 * Creates and starts an appender of the chosen type, attaches it to the named logger, and sets
	 * the logger to INFO. With additive false, the logger's events do not also reach parent
	 * appenders. The plain encoder is skipped for console output, which gets its own UTF-8
	 * encoder.
	 */
	public static Logger createLoggerFor(String loggerName, String file, AppenderType appenderType, boolean additive) {
		final LoggerContext				loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
		PatternLayoutEncoder 			plainEncoder = null;
		final String[] 					parts = loggerName.split("\\.");

		if (appenderType != AppenderType.Console) {
			plainEncoder = new PatternLayoutEncoder();
			plainEncoder.setPattern(DEFAULT_PATTERN_LAYOUT);
			plainEncoder.setContext(loggerContext);
			plainEncoder.start();
		}

		OutputStreamAppender<ILoggingEvent> appender = null;
		
		// Rolls daily to file plus -%d{yyyy-MM-dd}.log and keeps 30 days of archives. The policy
		// is started before the appender that uses it.
		if (appenderType == AppenderType.RollingFile) {
			final RollingFileAppender<ILoggingEvent> rollingAppender = new RollingFileAppender<ILoggingEvent>();
			final TimeBasedRollingPolicy<Object> rollingPolicy = new TimeBasedRollingPolicy<Object>();
			
			rollingPolicy.setContext(loggerContext);
			rollingPolicy.setParent(rollingAppender);
			rollingPolicy.setMaxHistory(30);
			rollingPolicy.setFileNamePattern(file + "-%d{yyyy-MM-dd}.log");
			rollingPolicy.start();
			
			rollingAppender.setContext(loggerContext);
			rollingAppender.setRollingPolicy(rollingPolicy);
			
			appender = rollingAppender;
		} else if (appenderType == AppenderType.File) {
			appender = new FileAppender<ILoggingEvent>();
			appender.setContext(loggerContext);
		} else if (appenderType == AppenderType.Console) {
			appender = new ConsoleAppender<ILoggingEvent>();
			
			appender.setName("console");
			appender.setContext(loggerContext);
			
			PatternLayout pattern = new PatternLayout();
			pattern.setContext(loggerContext);
			pattern.setPattern(DEFAULT_PATTERN_LAYOUT);
			pattern.start();

			LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<ILoggingEvent>();
			encoder.setContext(loggerContext);
			encoder.setCharset(Charset.forName("utf-8"));
			encoder.setLayout(pattern);
			encoder.start();
			
			appender.setEncoder(encoder);
		}

		// RollingFileAppender extends FileAppender, so both file kinds get their name, append
		// mode, file and encoder here. The name comes from the last dot-separated segment of the
		// logger name: a.b.export gives FILEEXPORT.
		if (appender instanceof FileAppender<?>) {
			final String appenderName = "FILE" + parts[parts.length-1].toUpperCase();
			
			appender.setName(appenderName);
			((FileAppender<?>)appender).setAppend(true);
			((FileAppender<?>)appender).setFile(file);
			appender.setEncoder(plainEncoder);
		}
		
		// Started only after its encoder has been set in every branch.
		appender.start();
		
		final Logger logger = (Logger)LoggerFactory.getLogger(loggerName);
		
		logger.addAppender(appender);
		
		logger.setLevel(Level.INFO);
		logger.setAdditive(additive);
		
		return logger;
	}
	
	public static void configure(File configFile) throws JoranException, IOException {
		configure(configFile, true);
	}
	
	/**
	 * Does nothing when configFile is not a regular file. With resetContext, the context is
	 * stopped and reset first, dropping existing appenders before the file is applied.
	 */
	public static void configure(File configFile, boolean resetContext) throws JoranException, IOException {
		if (configFile.isFile()) {		
			final LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
			final JoranConfigurator configurator = new JoranConfigurator();

			try (final InputStream configStream = new FileInputStream(configFile)) {
				configurator.setContext(loggerContext);
				
				if (resetContext) {
					loggerContext.stop();
					loggerContext.reset();
				}
				
				configurator.doConfigure(configFile);
				
				if (!loggerContext.isStarted()) {
					loggerContext.start();
				}
				
				// Each started rolling appender is stopped with its policies. It is then rebound
				// to this context and made the parent of its rolling policy, and the policy is
				// restarted before the appender.
				for (Logger logger : loggerContext.getLoggerList()) {
					Iterator<Appender<ILoggingEvent>> appenders = logger.iteratorForAppenders();

					while (appenders.hasNext()) {
						Object appender = appenders.next();
						
						if (appender instanceof RollingFileAppender<?>) {
							RollingFileAppender<?> rfa = (RollingFileAppender<?>)appender;

							if (rfa.isStarted()) {
								rfa.stop();
								rfa.getRollingPolicy().stop();
								rfa.getTriggeringPolicy().stop();
							}

							rfa.setContext(loggerContext);
							rfa.getRollingPolicy().setParent(rfa);

							if (rfa.getRollingPolicy() instanceof TimeBasedRollingPolicy<?>) {
								((TimeBasedRollingPolicy<?>)rfa.getRollingPolicy()).setParent(rfa);
								((TimeBasedRollingPolicy<?>)rfa.getRollingPolicy()).setContext(loggerContext);
							}
							
							rfa.getRollingPolicy().start();
							rfa.start();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Maps each logger's name, in upper case, to the file of its first file appender that has a
	 * file set. Loggers without one are absent, and rolling appenders count because they extend
	 * FileAppender.
	 */
	public static HashMap<String, File> getAppenderFiles() {
		final HashMap<String, File> ret = new HashMap<String, File>();
		FileAppender<?> fileAppender = null;
		final LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
		
		for (Logger logger : context.getLoggerList()) {
			final String loggerName = logger.getName();
			final Iterator<Appender<ILoggingEvent>> appenders = logger.iteratorForAppenders();
			
			while (appenders.hasNext()) {
				Object appender = appenders.next();
				
				if (appender instanceof FileAppender<?>) {
					fileAppender = (FileAppender<?>)appender;
					
					if (fileAppender.getFile() != null) {
						ret.put(loggerName.toUpperCase(), new File(fileAppender.getFile()));
						break;
					}
				}
			}
		}
		
		return ret;
	}
	
	public static Logger getLogger(final String loggerName) {
		return (Logger)LoggerFactory.getLogger(loggerName);
	}
	
	/**
	 * Logback names the root logger ROOT, so this returns the root's first appender file, or null
	 * when it has none.
	 */
	public static File getRootLogFile() {
		final HashMap<String, File> files = getAppenderFiles();
		File rootLogFile = null;
		
		if (files.containsKey("ROOT")) {
			rootLogFile = files.get("ROOT");
		}
		
		return rootLogFile;
	}
}
