/*
 * Stand-in for the Dravedor platform's DomainInfo, which no registry serves.
 */
package dravedor.os.domain;

/**
 * Address of one domain of the platform.
 */
public class DomainInfo {

	private final String ip;
	private final int port;

	/**
	 * @param ip the domain's host
	 * @param port the domain's port
	 */
	public DomainInfo(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * @return the domain's host
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * @return the domain's port
	 */
	public int getPort() {
		return port;
	}
}
