/*
 * Tests LogbackHelper's two ways to set up logging: building a logger with one appender of a given
 * type, and loading a logback.xml. Each case checks that text really arrives, either read back
 * from the log file or taken from a captured System.out.
 */
package fenvatia.servlet.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogbackHelperTest {
	@TempDir
	File							m_dir;

	@Test
	void createLoggerForWritesToEachAppenderType() throws Exception {
		for (AppenderType type : new AppenderType[] { AppenderType.RollingFile, AppenderType.File }) {
			File file = new File(m_dir, type + ".log");
			LogbackHelper.createLoggerFor("test.created." + type, file.getPath(), type).info("to " + type);
			assertTrue(Files.readString(file.toPath()).contains("to " + type));
			// getAppenderFiles is keyed by the upper-cased logger name and gives back the file the
			// logger writes to.
			assertEquals(file, LogbackHelper.getAppenderFiles().get(("test.created." + type).toUpperCase()));
		}
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// System.out is swapped before the console logger is built and restored in finally, so its
		// output lands in the buffer and later tests print normally.
		System.setOut(new PrintStream(console, true));
		try {
			LogbackHelper.createLoggerFor("test.created.console", null, AppenderType.Console).info("to console");
		} finally {
			System.setOut(out);
		}
		assertTrue(console.toString().contains("to console"));
	}

	@Test
	void configureLoadsLogbackXmlAndNamesItsFiles() throws Exception {
		File logFile = new File(m_dir, "root.log");
		File config = new File(m_dir, "logback.xml");
		Files.writeString(config.toPath(), "<configuration><appender name=\"R\" class=\"ch.qos.logback.core.rolling.RollingFileAppender\">"
				+ "<file>" + logFile.getPath() + "</file><rollingPolicy class=\"ch.qos.logback.core.rolling.TimeBasedRollingPolicy\">"
				+ "<fileNamePattern>" + logFile.getPath() + "-%d{yyyy-MM-dd}</fileNamePattern></rollingPolicy>"
				+ "<encoder><pattern>%msg%n</pattern></encoder></appender><root level=\"INFO\"><appender-ref ref=\"R\"/></root></configuration>");
		LogbackHelper.configure(config);
		LogbackHelper.getLogger("test.configured").info("from logback.xml");
		assertTrue(Files.readString(logFile.toPath()).contains("from logback.xml"));
		// getRootLogFile must give the rolling appender's active file, not its dated file name
		// pattern.
		assertEquals(logFile, LogbackHelper.getRootLogFile());
	}
}
