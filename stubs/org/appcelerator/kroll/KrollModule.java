/* Stand-in for the Kroll runtime. */
package org.appcelerator.kroll;

public class KrollModule extends KrollProxy {
}
