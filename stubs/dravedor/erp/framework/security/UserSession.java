/*
 * Stand-in for the Dravedor platform's UserSession, which no registry serves. The platform binds a
 * session on sign-in; here a caller signs in with open.
 */
package dravedor.erp.framework.security;

/**
 * The session of the signed-in user, bound to the calling thread.
 */
public class UserSession {

	private static final ThreadLocal<UserSession> CURRENT = new ThreadLocal<UserSession>();

	private final String userId;

	private UserSession(String userId) {
		this.userId = userId;
	}

	/**
	 * Signs the user in on the calling thread.
	 * @param userId the user's id
	 * @return the session now bound to the calling thread
	 */
	public static UserSession open(String userId) {
		UserSession session = new UserSession(userId);
		CURRENT.set(session);
		return session;
	}

	/**
	 * @return the session bound to the calling thread, or null when none is
	 */
	public static UserSession current() {
		return CURRENT.get();
	}

	/**
	 * @return the signed-in user's id
	 */
	public String getUserId() {
		return userId;
	}
}
