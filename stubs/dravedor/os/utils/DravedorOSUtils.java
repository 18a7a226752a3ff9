/*
 * Stand-in for the Dravedor platform's DravedorOSUtils, which no registry serves.
 */
package dravedor.os.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Helpers of the platform.
 */
public class DravedorOSUtils {

	/**
	 * @param userId the user the token is for
	 * @return a token for the user: Base64 of "userId:issuedAtMillis"
	 */
	public static String generateToken(String userId) {
		return Base64.getEncoder().encodeToString((userId + ":" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
	}
}
