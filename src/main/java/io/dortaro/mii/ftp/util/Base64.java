package io.dortaro.mii.ftp.util;


public class Base64 {

	/**
	 * Decode the Base64 text of MII, whose lines may be wrapped
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
