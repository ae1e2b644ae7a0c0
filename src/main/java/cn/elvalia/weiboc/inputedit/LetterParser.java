/*
 * alphaMatch checks that both inputs are single characters and compares the typed letter with the
 * initial from initialOf. initialOf returns ASCII letters directly; for other characters it
 * encodes them as GB2312 and finds the range in STARTS that holds the two-byte code.
 */
package cn.elvalia.weiboc.inputedit;

import java.io.UnsupportedEncodingException;

/**
 * Pinyin-initial matching for the friend filters. The 3755 first-level GB2312 characters are
 * ordered by pinyin, so a character's initial follows from its GB2312 code and the code of the
 * first character of each initial (啊 芭 擦 搭 蛾 发 噶 哈 击 喀 垃 妈 拿 哦 啪 期 然 撒 塌 挖 昔 压 匝).
 * Other characters have no initial, except ASCII letters, which stand for themselves.
 */
public class LetterParser {

	private static final int[] STARTS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2,
			0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA,
			0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA };
	/**
	 * One letter per range of STARTS, so STARTS has one more entry than this array and its last
	 * entry closes the final range. No code maps to i, u or v.
	 */
	private static final char[] INITIALS = "abcdefghjklmnopqrstwxyz".toCharArray();

	/**
	 * True when the typed text is the single letter that oneChar's pinyin starts with, in either
	 * case.
	 */
	public boolean alphaMatch(String oneChar, String typed) {
		if (oneChar == null || oneChar.length() != 1 || typed == null || typed.length() != 1) {
			return false;
		}
		char initial = initialOf(oneChar.charAt(0));
		return initial != 0 && initial == Character.toLowerCase(typed.charAt(0));
	}

	private char initialOf(char c) {
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return Character.toLowerCase(c);
		}
		byte[] b;
		try {
			b = String.valueOf(c).getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			return 0;
		}
		// Characters outside GB2312, and single-byte ones such as digits, get no initial.
		if (b.length != 2) {
			return 0;
		}
		// Masking with 0xFF undoes the sign extension of each byte. Bytes B0 and C4 give 0xB0C4,
		// which lies in [0xB0A1, 0xB0C5) and returns 'a'.
		int code = ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
		for (int i = 0; i < INITIALS.length; i++) {
			if (code >= STARTS[i] && code < STARTS[i + 1]) {
				return INITIALS[i];
			}
		}
		// Codes below 0xB0A1 or from 0xD7FA up reach this line and have no initial.
		return 0;
	}
}
