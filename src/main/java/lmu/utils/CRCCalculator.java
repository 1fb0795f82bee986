/*
 * Computes CRC32 checksums of strings, either over every char or over only the lowercase letters
 * and digits left after normalizing. Both methods reset and reuse one shared CRC32, so each locks
 * on it.
 */
package lmu.utils;

import java.util.zip.CRC32;

public class CRCCalculator {
	static CRC32 crc32=new CRC32();
	// Fast identification of digits and ascii chars.
	static boolean norm_char[] = new boolean[65535];
	static {
		for(int i=0;i<norm_char.length;i++) norm_char[i]=false;
		for(char c='a';c<='z';c++) norm_char[c]=true;
		for(char c='0';c<='9';c++) norm_char[c]=true;
	}
	public static String normalize(String txt) {
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<txt.length();i++) {
			char c = Character.toLowerCase(txt.charAt(i));
			// Lowercases before the lookup, so "Ab-1" normalizes to "ab1".
			if (norm_char[c]) sb.append(c);
		}
		return sb.toString();
	}
	public static long getCrc32(String s) {
		synchronized(crc32) {
			crc32.reset();
			for(int i=0;i<s.length();i++) {
				// CRC32.update(int) uses only the low byte of each char.
				crc32.update(s.charAt(i));
			}
			return crc32.getValue();
		}
	}
	public static synchronized long getNormalizedCrc32(String s) {
		synchronized(crc32) {
			crc32.reset();
			StringBuffer sb= new StringBuffer();
			for(int i=0;i<s.length();i++) {
				char c = Character.toLowerCase(s.charAt(i));
				// Gives the same checksum as getCrc32(normalize(s)) without building the string.
				if (norm_char[c]) crc32.update(c);
			}
			return crc32.getValue();
		}
	}

}
