/*
 * Selects which kind of appender LogbackHelper.createLoggerFor builds for a logger.
 */
package fenvatia.servlet.http;

public enum AppenderType {
	File,
	RollingFile,
	Console,
}
