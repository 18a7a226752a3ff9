/*
 * Stand-in for the Dravedor platform's DomainUtils, which no registry serves.
 */
package dravedor.os.utils;

import dravedor.os.domain.DomainInfo;

/**
 * Looks up the platform's domains.
 */
public class DomainUtils {

	/**
	 * @return the master domain, from the system properties dravedor.master.ip and
	 *         dravedor.master.port; 127.0.0.1 and 18080 when they are unset
	 */
	public static DomainInfo getMasterDomain() {
		return new DomainInfo(System.getProperty("dravedor.master.ip", "127.0.0.1"), Integer.getInteger("dravedor.master.port", 18080));
	}
}
