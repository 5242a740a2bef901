/* Stand-in for the Kroll runtime. */
package org.appcelerator.kroll;

public interface KrollProxySupport {
}
