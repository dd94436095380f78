/*
 * Hashes strings with MessageDigest and renders the digest as lower-case hex; main prints the
 * SHA-256 hash of a sample string.
 */
package com.pelrofen.sdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringEncrypt{
	public static void main(String args[]) {
		String zhengshu = "657485sdffdsaf11111111111111111";
		zhengshu = StringEncrypt.Encrypt(zhengshu, "");
		System.out.println(zhengshu);
	}

	public static String Encrypt(String strSrc, String encName) {
		MessageDigest md = null;
		String strDes = null;

		byte[] bt = strSrc.getBytes();
		try {
			// A null or empty algorithm name defaults to SHA-256, and an unknown name returns
			// null; the source bytes use the platform default charset.
			if (encName == null || encName.equals("")) {
				encName = "SHA-256";
			}
			md = MessageDigest.getInstance(encName);
			md.update(bt);
			strDes = bytes2Hex(md.digest()); // to HexString
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		return strDes;
	}

	public static String bytes2Hex(byte[] bts) {
		String des = "";
		String tmp = null;
		for (int i = 0; i < bts.length; i++) {
			// & 0xFF maps the signed byte to 0-255, and single digits get a leading 0, so 0x0A
			// becomes "0a".
			tmp = (Integer.toHexString(bts[i] & 0xFF));
			if (tmp.length() == 1) {
				des += "0";
			}
			des += tmp;
		}
		return des;
	}
}
