package br.com.galmetec.gesconsys.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Random tokens for links and keys, and the hash under which they are stored: only the hash is
 * kept, so a stored value cannot be turned back into a working token.
 */
public class ResetTokenUtils {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** 32 random bytes, 43 URL-safe characters once encoded. */
	private static final int TAMANHO_BYTES = 32;

	private ResetTokenUtils() {
	}

	/**
	 * A new token: URL-safe Base64 without padding, fit for a query string.
	 */
	public static String gerarToken() {
		byte[] bytes = new byte[TAMANHO_BYTES];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/**
	 * SHA-256 of the token as 64 lower-case hexadecimal characters; null for a null token.
	 */
	public static String hash(String token) {
		if (token == null) {
			return null;
		}
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(sha.digest(token.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException nsaExc) {
			throw new IllegalStateException(nsaExc);
		}
	}
}
