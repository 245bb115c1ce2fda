/*
 * Holds six timeouts (connection, query, export, report, import, notification) as public final
 * ints, built either from fixed defaults or from values that ClusterUri.timeout returns for each
 * named key, given the matching default.
 */
package com.velmeria.esales.connector;

public class TimeoutSettings {
	private final static int DEFAULT_CONNECTION_TIMEOUT = 2000;
	private final static int DEFAULT_QUERY_TIMEOUT = 3000;
	/**
	 * 10*60000 is 600000, the largest default; export is 60000 and report 120000.
	 */
	private final static int DEFAULT_IMPORT_TIMEOUT = 10*60000;
	private final static int DEFAULT_EXPORT_TIMEOUT = 1*60000;
	private final static int DEFAULT_REPORT_TIMEOUT = 2*60000;
	private final static int DEFAULT_NOTIFICATION_TIMEOUT = 3000;

	
	public static TimeoutSettings createDefault() {
		// Arguments follow the constructor order, export then report then import, which differs
		// from the order the constants are declared in; since all are int, a swap would compile
		// and silently mix the values.
		return new TimeoutSettings(
				DEFAULT_CONNECTION_TIMEOUT,
				DEFAULT_QUERY_TIMEOUT,
				DEFAULT_EXPORT_TIMEOUT,
				DEFAULT_REPORT_TIMEOUT,
				DEFAULT_IMPORT_TIMEOUT,
				DEFAULT_NOTIFICATION_TIMEOUT
				);
	}
	
	public static TimeoutSettings createFromUri(ClusterUri uri) {
		return new TimeoutSettings(
				uri.timeout("connection_timeout", DEFAULT_CONNECTION_TIMEOUT),
				uri.timeout("query_timeout", DEFAULT_QUERY_TIMEOUT),
				uri.timeout("export_timeout", DEFAULT_EXPORT_TIMEOUT),
				uri.timeout("report_timeout", DEFAULT_REPORT_TIMEOUT),
				uri.timeout("import_timeout", DEFAULT_IMPORT_TIMEOUT),
				uri.timeout("notification_timeout", DEFAULT_NOTIFICATION_TIMEOUT));
	}
	
	/**
	 * Values are stored as given, with no check of sign or range.
	 */
	public TimeoutSettings(int connectionTimeout, int queryTimeout, int exportTimeOut, int reportTimeOut, int importTimeOut, int notificationTimeOut) {
		this.connect = connectionTimeout;
		this.query = queryTimeout;
		this.export = exportTimeOut;
		this.report = reportTimeOut;
		this.importTimeout = importTimeOut;
		this.notification = notificationTimeOut;
	}
	
	public final int connect;
	public final int query;
	public final int export;
	public final int report;
	public final int importTimeout;
	public final int notification;
}
