/*
 * Turns text into URL-safe tokens and back. encode AES-encrypts the UTF-8 bytes with a fixed
 * 16-byte key and writes them as URL-safe Base64; decode reverses both steps with the same key and
 * mode. The two methods share nothing but the constant key and the logger, and each builds its own
 * Cipher per call. Both return null for null or empty input and for any caught crypto exception,
 * which is only logged.
 */
package br.com.galmetec.gesconsys.helper;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe com funcionalidade de Encoding/Decoding de textos para uso nas URLs.
 * 
 *
 */
public class EncodeDecodeURL {

	private Logger logger = LoggerFactory.getLogger(EncodeDecodeURL.class);
	
	// chave AES de 16 bytes
	private static final String key = "CHANGE_ME_KEY_16";
	
	public String encode(String text) {
		if(text == null || text.isEmpty()) {
			return null;
		}
		Key aesKey;
		try {
			// key.getBytes() uses the platform charset and must yield at least 16 bytes, or
			// SecretKeySpec throws an unchecked IllegalArgumentException that none of the catch
			// blocks handle.
			aesKey = new SecretKeySpec(key.getBytes(), 0, 16, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			
			cipher.init(Cipher.ENCRYPT_MODE, aesKey);
			
			byte[] bytes = StringUtils.getBytesUtf8(text);
			// PKCS5 padding rounds up to whole 16-byte blocks: a 5-byte text becomes 16 bytes of
			// ciphertext, which the next step writes as 22 unpadded Base64 characters.
			byte[] encrypted = cipher.doFinal(bytes);
			
			return Base64.encodeBase64URLSafeString(encrypted);
			
		} catch (NoSuchAlgorithmException nsaExc) {
			logger.error("nsaExc", nsaExc);
		} catch (NoSuchPaddingException nspExc) {
			logger.error("nspExc", nspExc);
		} catch (InvalidKeyException ikeExc) {
			logger.error("ikeExc", ikeExc);
		} catch (IllegalBlockSizeException ibsExc) {
			logger.error("ibsExc", ibsExc);
		} catch (BadPaddingException bpdExc) {
			logger.error("bpdExc", bpdExc);
		}
		return null;
	}

	public String decode(final String content) {
		if(content == null || content.isEmpty()) {
			return null;
		}
		Key aesKey = new SecretKeySpec(key.getBytes(), 0, 16, "AES");
		
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			
			cipher.init(Cipher.DECRYPT_MODE, aesKey);
			
			byte[] e64Bytes = StringUtils.getBytesUtf8(content);
			
			byte[] eBytes = Base64.decodeBase64(e64Bytes);
			
			// Content that did not come from encode usually fails here with
			// IllegalBlockSizeException or BadPaddingException, so decode returns null.
			byte[] cipherDecode = cipher.doFinal(eBytes);
			
			return StringUtils.newStringUtf8(cipherDecode);
			
		} catch (NoSuchAlgorithmException nsaExc) {
			logger.error("nsaExc", nsaExc);
		} catch (NoSuchPaddingException nspExc) {
			logger.error("nspExc", nspExc);
		} catch (InvalidKeyException ikeExc) {
			logger.error("ikeExc", ikeExc);
		} catch (IllegalBlockSizeException ibsExc) {
			logger.error("ibsExc", ibsExc);
		} catch (BadPaddingException bpdExc) {
			logger.error("bpdExc", bpdExc);
		}
		
		return null;
	}
	
}
