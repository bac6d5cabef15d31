/*
 * Tests ContextBasedServlet by starting an embedded Tomcat with naming on, binding String JNDI
 * entries that point at temp folders of XML property files, and letting Tomcat run the servlet's
 * init. Before each test an app config.xml and a common esapi-common.xml are written; each test
 * then calls start or startDefault, and the after-each hook stops and destroys that Tomcat, so
 * every test must start it or the hook hits a null m_tomcat. Calls that read java:comp/env run
 * through inContext.
 */
package fenvatia.servlet.http;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextEnvironment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class ContextBasedServletTest {
	/**
	 * JUnit gives each test a fresh folder, so config files, Tomcat's base dir and log files from
	 * one test are not seen by the next.
	 */
	@TempDir
	File							m_dir;
	private File					m_appDir;
	private File					m_commonDir;
	private Tomcat					m_tomcat;
	private Context					m_context;
	/**
	 * The test keeps this instance and hands it to Tomcat, so after start it can read the state
	 * that init left behind.
	 */
	private ContextBasedServlet		m_servlet			=		new ContextBasedServlet();

	@BeforeEach
	void writeConfig() throws Exception {
		m_appDir = new File(m_dir, "app");
		m_commonDir = new File(m_dir, "common");
		m_appDir.mkdirs();
		m_commonDir.mkdirs();
		// The entries cover the lookup rules: key also sits in the common file to show which file
		// wins, lower checks case, db.password checks masking, options is a mixed-case list, and
		// rel and abs are a relative and an absolute path.
		write(new File(m_appDir, "config.xml"), "key", "app", "lower", "l", "db.password", "secret", "options", "fast,Verbose",
				"rel", "data/x.txt", "abs", new File(m_dir, "abs.txt").getAbsolutePath());
		// rel is repeated here as z.txt, so completePath("rel") giving the app folder's data/x.txt
		// shows the app file is read first.
		write(new File(m_commonDir, "esapi-common.xml"), "key", "common", "other", "o", "crel", "y.txt", "flag", "true", "rel", "z.txt");
	}

	@AfterEach
	void stopTomcat() throws Exception {
		m_tomcat.stop();
		m_tomcat.destroy();
	}

	/**
	 * Takes name, value pairs; an odd count runs off the array's end. storeToXML writes the
	 * properties XML form with entry key lines, which is what the setAppParam test matches.
	 */
	private static void write(File file, String... entries) throws Exception {
		Properties props = new Properties();
		for (int i = 0; i < entries.length; i += 2) {
			props.setProperty(entries[i], entries[i + 1]);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			props.storeToXML(out, null);
		}
	}

	/** Starts Tomcat with the given JNDI env entries (name, value, ...); Tomcat calls the servlet's init(). */
	private void start(String... env) throws Exception {
		File docBase = new File(m_dir, "web");
		// The missing-config test expects the servlet to fall back to WEB-INF/config.xml under
		// this doc base.
		new File(docBase, "WEB-INF").mkdirs();
		m_tomcat = new Tomcat();
		m_tomcat.setBaseDir(new File(m_dir, "tomcat").getPath());
		// Without naming, the ContextEnvironment entries are not bound under java:comp/env and the
		// servlet finds no config folders.
		m_tomcat.enableNaming();
		m_context = m_tomcat.addContext("", docBase.getPath());
		for (int i = 0; i < env.length; i += 2) {
			ContextEnvironment entry = new ContextEnvironment();
			entry.setName(env[i]);
			entry.setType("java.lang.String");
			entry.setValue(env[i + 1]);
			m_context.getNamingResources().addEnvironment(entry);
		}
		// Load-on-startup 1 makes Tomcat run init during start, so a test can assert on the loaded
		// config right after start returns.
		Tomcat.addServlet(m_context, "servlet", m_servlet).setLoadOnStartup(1);
		m_tomcat.start();
	}

	private void startDefault(String... more) throws Exception {
		// The two config-folder entries come first; any extra name, value pairs are added after
		// them.
		start(Stream.concat(Stream.of("AppConfigDir", m_appDir.getPath(), "CommonConfigDir", m_commonDir.getPath()), Stream.of(more)).toArray(String[]::new));
	}

	/** Runs the call with the web app's java:comp/env bound to this thread, as on a request thread. */
	private <T> T inContext(Callable<T> call) throws Exception {
		// bind returns the thread's previous class loader, and unbind in finally restores it even
		// when the call throws.
		ClassLoader old = m_context.bind(null);
		try {
			return call.call();
		} finally {
			m_context.unbind(old);
		}
	}

	@Test
	void startUpLoadsBothFilesAndMasksPasswords() throws Exception {
		ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
		log.start();
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ContextBasedServlet.class)).addAppender(log);
		startDefault();
		assertTrue(m_servlet.hasApplicationConfig());
		assertTrue(m_servlet.hasCommonConfig());
		assertEquals("o", m_servlet.getAppParam("other"));
		String messages = log.list.toString();
		// The password's value must show as ### and the word secret must appear nowhere in the
		// log.
		assertTrue(messages.contains("db.password := ###"), messages);
		assertFalse(messages.contains("secret"), messages);
	}

	@Test
	void startUpFallsBackToWebappConfigDir() throws Exception {
		// Only the lower-case webappconfigdir entry is bound, so the app file is found through it
		// and no common config is loaded.
		start("webappconfigdir", m_appDir.getPath());
		assertTrue(m_servlet.hasApplicationConfig());
		assertFalse(m_servlet.hasCommonConfig());
		assertEquals("app", m_servlet.getAppParam("key"));
	}

	@Test
	void startUpWithoutConfigXmlFails() throws Exception {
		// No app folder is bound, so loading fails; load is repeated inside the context to get
		// hold of the ServletException.
		start("CommonConfigDir", m_commonDir.getPath());
		Wrapper wrapper = (Wrapper) m_context.findChild("servlet");
		ServletException ex = inContext(() -> assertThrows(ServletException.class, wrapper::load));
		// The message carries the canonical path of config.xml under the doc base's WEB-INF.
		File expected = new File(m_dir.getCanonicalFile(), "web/WEB-INF/config.xml");
		assertEquals("Error locating config file at '" + expected.getPath() + "'", ex.getMessage());
		assertFalse(m_servlet.hasApplicationConfig());
	}

	@Test
	void startUpHandsLog4jPropertiesToLog4j() throws Exception {
		File logFile = new File(m_dir, "log4j.log");
		Properties l4j = new Properties();
		l4j.setProperty("log4j.rootLogger", "INFO, FI");
		l4j.setProperty("log4j.appender.FI", "org.apache.log4j.FileAppender");
		l4j.setProperty("log4j.appender.FI.File", logFile.getPath());
		l4j.setProperty("log4j.appender.FI.layout", "org.apache.log4j.PatternLayout");
		try (FileOutputStream out = new FileOutputStream(new File(m_appDir, "log4j.properties"))) {
			l4j.store(out, null);
		}
		startDefault();
		// The File option from log4j.properties must end up in m_logFilePath, and a log4j call
		// must reach that file.
		assertEquals(logFile.getPath(), m_servlet.m_logFilePath);
		org.apache.log4j.Logger.getLogger("log4jtest").info("through log4j");
		assertTrue(Files.readString(logFile.toPath()).contains("through log4j"));
	}

	@Test
	void startUpConfiguresLogbackFromLogbackXml() throws Exception {
		File logFile = new File(m_dir, "logback.log");
		Files.writeString(new File(m_appDir, "logback.xml").toPath(), "<configuration><appender name=\"F\" class=\"ch.qos.logback.core.FileAppender\">"
				+ "<file>" + logFile.getPath() + "</file><encoder><pattern>%msg%n</pattern></encoder></appender>"
				+ "<root level=\"INFO\"><appender-ref ref=\"F\"/></root></configuration>");
		startDefault();
		assertEquals(logFile, LogbackHelper.getRootLogFile());
		// With logback.xml the log4j path stays null, and the root file must hold the init
		// message.
		assertNull(m_servlet.m_logFilePath);
		assertTrue(Files.readString(logFile.toPath()).contains("Servlet base system initialized"));
	}

	@Test
	void getAppParamLooksInConfigThenCommonThenContext() throws Exception {
		startDefault("Extra", "jndi");
		// key is in both files and the app value wins; LOWER finds lower, so names match ignoring
		// case.
		assertEquals("app", m_servlet.getAppParam("key"));
		assertEquals("l", m_servlet.getAppParam("LOWER"));
		// With several names the first one found is returned in name order: other beats key even
		// though key is in the app file.
		assertEquals("o", m_servlet.getAppParam(new String[] { "missing", "other" }, null));
		assertEquals("o", m_servlet.getAppParam(new String[] { "other", "key" }, null));
		// Extra exists only in JNDI, so it gives the default until context params are switched on,
		// and then only inside the context.
		assertEquals("def", m_servlet.getAppParam("Extra", "def"));
		m_servlet.setIncludeContextParams(true);
		assertEquals("jndi", inContext(() -> m_servlet.getAppParam("Extra", "def")));
		assertEquals("def", inContext(() -> m_servlet.getAppParam("missing", "def")));
	}

	@Test
	void isAppOptionMatchesListEntriesIgnoringCase() throws Exception {
		startDefault();
		// options is fast,Verbose, so verbose matches ignoring case, slow matches no entry and a
		// missing name gives false.
		assertTrue(m_servlet.isAppOption("options", "verbose"));
		assertFalse(m_servlet.isAppOption("options", "slow"));
		assertFalse(m_servlet.isAppOption("missing", "fast"));
	}

	@Test
	void completePathResolvesAgainstTheHoldingFilesFolder() throws Exception {
		startDefault();
		// crel is in the common file and resolves against the common folder; abs stays absolute
		// and a missing name gives null.
		assertEquals(new File(m_appDir.getPath(), "data/x.txt"), m_servlet.completePath("rel"));
		assertEquals(new File(m_commonDir.getPath(), "y.txt"), m_servlet.completePath("crel"));
		assertEquals(new File(m_dir, "abs.txt").getAbsoluteFile(), m_servlet.completePath("abs"));
		assertNull(m_servlet.completePath("missing"));
	}

	@Test
	void setAppParamWritesTheFileThatHoldsTheName() throws Exception {
		startDefault();
		File appFile = new File(m_appDir, "config.xml");
		File commonFile = new File(m_commonDir, "esapi-common.xml");
		m_servlet.setAppParam("key", "changed");
		m_servlet.setAppParam("other", "changed too");
		String appBefore = Files.readString(appFile.toPath());
		String commonBefore = Files.readString(commonFile.toPath());
		assertTrue(appBefore.contains("<entry key=\"key\">changed</entry>"), appBefore);
		assertTrue(commonBefore.contains("<entry key=\"other\">changed too</entry>"), commonBefore);
		// A name held by neither file must leave both files exactly as they were.
		m_servlet.setAppParam("nowhere", "v");
		assertEquals(appBefore, Files.readString(appFile.toPath()));
		assertEquals(commonBefore, Files.readString(commonFile.toPath()));
	}

	@Test
	void contextEnvAndAppBoolReadJndiThenConfig() throws Exception {
		startDefault("one", "1", "no", "false");
		assertEquals(m_appDir.getPath(), inContext(() -> m_servlet.getContextEnv("AppConfigDir")));
		assertEquals("def", inContext(() -> m_servlet.getContextEnv("absent", "def")));
		// 1 and false come from JNDI; absent uses the default, and flag, found only in the common
		// file, shows config is read after JNDI.
		assertTrue(inContext(() -> m_servlet.getAppBool("one")));
		assertFalse(inContext(() -> m_servlet.getAppBool("no", true)));
		assertTrue(inContext(() -> m_servlet.getAppBool("absent", true)));
		assertTrue(inContext(() -> m_servlet.getAppBool("flag")));
	}
}
