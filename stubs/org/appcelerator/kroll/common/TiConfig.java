/* Stand-in for the Kroll runtime. */
package org.appcelerator.kroll.common;

public class TiConfig {
	public static boolean LOGD = false;
}
