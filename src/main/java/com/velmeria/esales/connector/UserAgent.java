/*
 * Builds the User-Agent text for the connector from the program name, an optional domain, the
 * connector version read from the classpath, and operating system, Java VM and locale properties.
 * The result has the shape "prog/ver (dom; osname/osver; arch) Java/jver (vendor; vmname/vmver;
 * locale)", with " Command" appended when the outermost frame of the calling thread's stack
 * belongs to a class under com.velmeria.esales.command.
 */
package com.velmeria.esales.connector;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

class UserAgent {

	private static String readConnectorVersion() {
		Properties props = new Properties();
		// A missing resource gives a null stream, which props.load rejects; that and any read
		// error end in the catch, so the version becomes "unknown".
		try (InputStream is = UserAgent.class.getResourceAsStream("/connector.properties")) {
			props.load(is);
		} catch (Exception e) {
			return "unknown"; // whatever, just continue
		}
		String version = props.getProperty("connector.version", "unknown");
		// For example "x-SNAPSHOT" with revision 7 becomes "x-SNAPSHOT@r7"; without a revision
		// property it stays unchanged.
		if (version.endsWith("SNAPSHOT")) {
			// only for snapshot add more which version
			String revision = props.getProperty("connector.revision");
			if (revision != null)
				version += "@r" + revision;
		}
		return version;
	}
	
	private static boolean runsInCommand() {
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		// The last element is the outermost frame of the current thread, so this tests which class
		// started the thread, not the immediate caller.
		StackTraceElement last = stackTrace[stackTrace.length - 1];
		return last.getClassName().startsWith("com.velmeria.esales.command");		
	}
	
	static String buildUserAgent(String program, String domain) {
		StringBuilder sb = new StringBuilder();
		sb.append(program).append("/").append(readConnectorVersion());
		sb.append(" (");
		// A null domain is left out together with its "; " separator, so the bracket starts with
		// the OS name.
		if (domain != null) {
			sb.append(domain).append("; ");
		}
		sb.append(System.getProperty("os.name", "unknown"));
		String osver = System.getProperty("os.version"); 
		if (osver != null)
			sb.append('/').append(osver);
		
		String arch = System.getProperty("os.arch");
		if (arch != null)
			sb.append("; ").append(arch);
		sb.append(")");
		
		sb.append(" Java");
		String javaver = System.getProperty("java.version");
		if (javaver != null)
			sb.append('/').append(javaver);
		sb.append(" (").append(System.getProperty("java.vm.vendor", "unknown")).append("; ");
		sb.append(System.getProperty("java.vm.name", "unknown"));
		String vmver = System.getProperty("java.vm.version");
		if (vmver != null)
			sb.append('/').append(vmver);
		Locale locale = Locale.getDefault();
		if (locale != null)
			sb.append("; ").append(locale.toString());
		sb.append(")");
		
		if (runsInCommand())
			sb.append(" Command");
		
		return sb.toString();
	}
}
