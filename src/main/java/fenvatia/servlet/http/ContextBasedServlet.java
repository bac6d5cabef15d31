/*
 * Loads per-application and shared settings from XML property files, whose directories come from
 * JNDI environment entries, sets up logging, and gives subclasses lookups over those settings.
 * init resolves the two directories, configures logging from files in the application directory,
 * then loads config.xml and, if present, esapi-common.xml. Every lookup checks the application
 * properties before the common ones, so an application value shadows a shared one. The lookups and
 * setAppParam rely on init having run, since the properties, directories and files are only set
 * there.
 */
package fenvatia.servlet.http;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextBasedServlet extends HttpServlet {
	private static final long		serialVersionUID	=		1L;
	/**
	 * Null until init loads config.xml, and stays null when that file is missing and
	 * m_requireConfigFile is false; m_commonConfig likewise stays null without esapi-common.xml.
	 */
	protected Properties			m_appConfig			=		null;
	/**
	 * Directories and files are assigned together at the end of init, only after both configs
	 * loaded.
	 */
	protected String				m_appConfigDir		=		null;
	protected File					m_appConfigFile		=		null;
	protected Properties			m_commonConfig		=		null;
	protected String				m_commonConfigDir	=		null;
	protected File					m_commonConfigFile	=		null;
	protected Logger				m_logger			=		LoggerFactory.getLogger(ContextBasedServlet.class);
	/**
	 * When true, init fails if config.xml is absent; subclasses must clear it before init to make
	 * that file optional.
	 */
	protected boolean				m_requireConfigFile	=		true;
	/**
	 * When true, getAppParam starts from the JNDI value, which a config file value still
	 * overrides.
	 */
	protected boolean				m_includeContextParams= 	false;
	/**
	 * Set by init from the log4j FI appender's File property, and only when no logback.xml exists.
	 */
	protected String				m_logFilePath		=		null;
	
	
	/**
	 * Only the exact key is tried, not its lower-case form. A relative value resolves against the
	 * directory of the config it came from: tpl in the application config with directory /srv/conf
	 * gives /srv/conf/tpl. An absolute value is used as is, and a key in neither config gives
	 * null.
	 */
	protected File completePath(String paramName) {
		String		paramValue = null;
		String		basePath = null;
		File		filePath = null;

		Properties[] props = new Properties[] { m_appConfig, m_commonConfig };

		for (int i = 0; i < props.length; i++) {
			if (props[i] != null) {
				if (props[i].containsKey(paramName)) {
					basePath = i == 0 ? m_appConfigDir : m_commonConfigDir;
					paramValue = props[i].getProperty(paramName);
					break;
				}
			}
		}

		if (paramValue != null) {
			if (!new File(paramValue).isAbsolute()) {
				filePath = new File(basePath, paramValue);
			} else {
				filePath = new File(paramValue);
			}
		}

		return filePath;
	}

	protected String getAppParam (String paramName) {
		return getAppParam(paramName, null);
	}

	protected String getAppParam (String paramName, String def) {
		return getAppParam(new String[] { paramName }, def);
	}

	/**
	 * Each name is tried, then its lower-case form, and each candidate is checked in the
	 * application config before the common one; the first hit wins. For {"Mode"} the order is Mode
	 * in app, Mode in common, mode in app, mode in common. Without a hit, the result is the JNDI
	 * value when m_includeContextParams is set, else def.
	 */
	protected String getAppParam (String[] paramName, String def) {
		String			ret = def;

		if (m_includeContextParams) {
			ret = getContextEnv(paramName, def);
		}

		ArrayList<String> possibleNames = new ArrayList<String>();
		
		for (String pname : paramName) {
			possibleNames.add(pname);
			possibleNames.add(pname.toLowerCase());
		}
		
		for (String pn : possibleNames) {
			Properties[] props = new Properties[] { m_appConfig, m_commonConfig };
	
			for (int i = 0; i < props.length; i++) {
				if (props[i] != null) {
					if (props[i].containsKey(pn)) {
						ret = props[i].getProperty(pn);
						return ret;
					}
				}
			}
		}

		return ret;
	}

	protected boolean getAppBool(String paramName) {
		return getAppBool(paramName, false);
	}

	/**
	 * A JNDI entry wins over the config value, which serves as its default. Only exactly "true" or
	 * "1" give true; other non-empty text gives false, and null or empty gives def.
	 */
	protected boolean getAppBool(String paramName, boolean def) {
		String tmp = getContextEnv(paramName, getAppParam(paramName));
		
		if (tmp == null || tmp.length() == 0) {
			return def;
		} else {
			if (tmp.equals("true") || tmp.equals("1")) {
				return true;
			} else {
				return false;
			}
		}
	}

	protected String getContextEnv (String paramName) {
		return getContextEnv(paramName, null);
	}
	
	protected String getContextEnv (String paramName, String def) {
		return getContextEnv(new String[] { paramName }, def);
	}
		
	/**
	 * Looks up java:comp/env/ plus each name and its lower-case form, stopping at the first
	 * non-empty string. A lookup that throws, for a missing entry or a non-String value, is
	 * ignored and keeps the previous result, so def survives only when every lookup throws.
	 */
	protected String getContextEnv (String[] paramName, String def) {
		String		ret = def;
		Context		context;
		
		ArrayList<String> possibleNames = new ArrayList<String>();
		
		for (String pname : paramName) {
			possibleNames.add(pname);
			possibleNames.add(pname.toLowerCase());
		}

		for (String pn : possibleNames) {
			try {
				context = new InitialContext();
				ret = (String)context.lookup("java:comp/env/" + pn);
				if (ret != null && ret.length() > 0) {
					break;
				}
			} catch (Exception ex) {
				// Nothing to do.
			}
		}

		return ret;
	}

	protected boolean getIncludeContextParams() {
		return m_includeContextParams;
	}
	
	/**
	 * Entries are not trimmed: with the value "pdf, xml", option pdf matches but xml does not,
	 * because that entry is " xml". A missing parameter gives false.
	 */
	protected boolean isAppOption (String paramName, String option) {
		boolean	ret = false;
		String	val;
		
		val = this.getAppParam(paramName);
		
		if (val != null) {
			String[] options = val.split(Pattern.quote(","));
			
			for (int i = 0; i < options.length; i++) {
				if (options[i].equalsIgnoreCase(option)) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}
	
	protected void printProperties(Properties props) {
		// Log all configuration parameters
		Iterator<?> it = props.keySet().iterator();
		Object val;
		Object key;
		
		while (it.hasNext()) {
			key = it.next();
			val = props.get(key);
			
			// Masks the value of any key whose name contains password in any case.
			if (key.toString().toLowerCase().contains("password")) {
				val = "###";
			}
			
			if (m_logger.isInfoEnabled()) m_logger.info(key.toString() + " := " + val.toString());
		}
	}
	
	/**
	 * Only a name already present, exactly or in lower case, can be set. The value is stored under
	 * the name as given, and the owning config's whole property set is rewritten as XML to its
	 * file. A name found in neither config is only warned about and stored nowhere. Write failures
	 * are logged and rethrown as ServletException.
	 */
	protected void setAppParam(String paramName, String paramValue) throws ServletException {
		String			scope="Application";
		File			configFile=null;
		Properties		defprops = m_appConfig;
		boolean			propFound = false;
		
		Properties[] props = new Properties[] { m_appConfig, m_commonConfig };

		ArrayList<String> possibleNames = new ArrayList<String>();
		possibleNames.add(paramName);
		possibleNames.add(paramName.toLowerCase());

		for (int i = 0; i < props.length; i++) {
			if (props[i] != null) {
				propFound = false;
				
				for (String pn : possibleNames) {
					if (props[i].containsKey(pn)) {
						scope = i == 0 ? "Application" : "Common";
						configFile = i == 0 ? m_appConfigFile : m_commonConfigFile;
						defprops = props[i];
						propFound = true;
						break;
					}
				}
				
				if (propFound) {
					break;
				}
			}
		}
		
		try {
			if (m_logger.isInfoEnabled()) m_logger.info("Setting application parameter '" + paramName + "' to Scope '" + scope + "' ...");
			if (configFile != null) {
				defprops.setProperty(paramName, paramValue);
				defprops.storeToXML(new FileOutputStream(configFile), "Properties file");
			} else {
				if (m_logger.isWarnEnabled()) m_logger.warn("Config file is empty. Cannot set the property value");
			}
		} catch (Exception ex) {
			if (m_logger.isErrorEnabled()) m_logger.error("Error saving changes to config file '" + configFile.getPath() + "': ", ex);
			throw new ServletException("Error saving changes to config file '" + configFile.getPath() + "': " + ex.toString());
		}
	}

	protected void setIncludeContextParams(boolean flag) {
		m_includeContextParams=flag;
	}

	public boolean hasCommonConfig() {
		if (m_commonConfig != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean hasApplicationConfig() {
		if (m_appConfig != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public void init() throws ServletException {
		// webappconfigdir supplies both directories only when both specific entries are empty, and
		// an application directory that is still empty falls back to the web application's
		// WEB-INF.
		String commonConfigDir = getContextEnv("CommonConfigDir", "");
		String appConfigDir = getContextEnv("AppConfigDir", "");

		if (appConfigDir.equals("") && commonConfigDir.equals("")) {
			commonConfigDir = getContextEnv("webappconfigdir", "");
			appConfigDir = getContextEnv("webappconfigdir", "");
		}

		if (appConfigDir.compareTo("") == 0) {
			appConfigDir = getServletContext().getRealPath("/WEB-INF");
		}

		File commonConfigFile = new File(commonConfigDir, "esapi-common.xml");
		File appConfigFile = new File(appConfigDir, "config.xml");
		File log4jFile = new File(appConfigDir, "log4j.properties");
		File logBackFile = new File(appConfigDir, "logback.xml");

		try {
			if (appConfigDir.compareTo("") == 0) {
				throw new ServletException("AppConfigDir environment not present within InitialContext");
			}

			PropertyConfigurator.configureAndWatch(log4jFile.getPath());
			
			try {
				// logback.xml is preferred; log4j.properties is read only to record a log file
				// path. Failures here are logged and do not stop init.
				if (logBackFile.isFile()) {
					LogbackHelper.configure(logBackFile);
				} else if (log4jFile.isFile()) {
					if (m_logger.isInfoEnabled()) m_logger.info("Extracting log4j log file name ...");
					Properties l4jprops = new Properties();
					l4jprops.load(new FileInputStream(log4jFile));
					String logFileName = l4jprops.getProperty("log4j.appender.FI.File", null);
					if (logFileName != null) {
						if (m_logger.isInfoEnabled()) m_logger.info("Log file name: " + logFileName);
						m_logFilePath = logFileName;
					} else {
						if (m_logger.isInfoEnabled()) m_logger.info("No log file name found");
					}
				}
			} catch (Exception ex) {
				if (m_logger.isErrorEnabled()) {
					m_logger.error("Error extracting log file name");
					m_logger.error(ex.toString());
				}
			}
			
			if (m_logger.isInfoEnabled()) {
				m_logger.info("Servlet base system initialized ...");
				m_logger.info("CommonConfigDir := " + commonConfigDir);
				m_logger.info("AppConfigDir := " + appConfigDir);
			}

			// The application config is mandatory only while m_requireConfigFile is true; the
			// common config is always optional.
			if (appConfigFile.isFile()) {
				if (m_logger.isInfoEnabled()){
					m_logger.info("Start loading application config file ...");
					m_logger.info("Path := " + appConfigFile.getPath());
				}

				m_appConfig = new Properties();
				m_appConfig.loadFromXML(new FileInputStream(appConfigFile));
				printProperties(m_appConfig);
			} else if (m_requireConfigFile) {
				throw new ServletException("Error locating config file at '" + appConfigFile.getPath() + "'");
			}

			if (commonConfigFile.isFile()) {
				if (m_logger.isInfoEnabled()){
					m_logger.info("Start loading common config file ...");
					m_logger.info("Path := " + commonConfigFile.getPath());
				}

				m_commonConfig = new Properties();
				m_commonConfig.loadFromXML(new FileInputStream(commonConfigFile));
				printProperties(m_commonConfig);
			}
			
			m_appConfigDir = appConfigDir;
			m_appConfigFile = appConfigFile;
			m_commonConfigDir = commonConfigDir;
			m_commonConfigFile = commonConfigFile;
		} catch (Exception ex) {
			if (m_logger.isErrorEnabled()){
				m_logger.error("Error instantiating ELOSimpleAPIServlet class: ", ex);
			}

			// A ServletException passes through unchanged; any other failure, such as unreadable
			// XML, is wrapped.
			if (ex instanceof ServletException) {
				throw (ServletException) ex;
			} else {
				throw new ServletException("Error instantiating ELOSimpleAPIServlet class: " + ex.toString());
			}
		}
	}
}
