/*
 * Starts a standalone Tomcat that serves one servlet at the root path, which answers each GET with
 * the app parameter named by the request's name parameter, as plain text. args[0] is the config
 * folder bound as both AppConfigDir and CommonConfigDir, args[1] is the port, and main blocks in
 * await until the server shuts down.
 */
package fenvatia.servlet.http.example;

import fenvatia.servlet.http.ContextBasedServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextEnvironment;

public class ExampleServer {
	public static class ParamServlet extends ContextBasedServlet {
		private static final long		serialVersionUID	=		1L;

		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/plain");
			response.getWriter().println(getAppParam(request.getParameter("name")));
		}
	}

	public static void main(String[] args) throws Exception {
		final Tomcat		tomcat = new Tomcat();

		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		tomcat.setPort(Integer.parseInt(args[1]));
		// getConnector creates the connector on the port set above; without this call no HTTP port
		// is opened.
		tomcat.getConnector();
		// Naming must be on for the two environment entries to be visible to the servlet under
		// java:comp/env.
		tomcat.enableNaming();

		final Context		context = tomcat.addContext("", null);

		for (String name : new String[] { "AppConfigDir", "CommonConfigDir" }) {
			ContextEnvironment env = new ContextEnvironment();
			env.setName(name);
			env.setType("java.lang.String");
			env.setValue(args[0]);
			context.getNamingResources().addEnvironment(env);
		}

		Tomcat.addServlet(context, "param", new ParamServlet()).setLoadOnStartup(1);
		context.addServletMappingDecoded("/", "param");

		tomcat.start();
		tomcat.getServer().await();
	}
}
