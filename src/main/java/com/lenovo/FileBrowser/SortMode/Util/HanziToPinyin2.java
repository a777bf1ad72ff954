package com.lenovo.FileBrowser.SortMode.Util;

import android.icu.text.Transliterator;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the Latin reading of one character, so names can be grouped under "#" and "A" to "Z". A
 * Han character gives its pinyin without tone marks ("中" gives "zhong"); any other character gives
 * itself, with accents removed ("É" gives "E"). The platform's ICU transliterator does the work.
 */
public class HanziToPinyin2 {

	private static final String TRANSLITERATOR_ID = "Han-Latin; Latin-ASCII";
	private static Transliterator sTransliterator;
	private static final Map<Character, String[]> sCache = new HashMap<Character, String[]>();

	private HanziToPinyin2() {
	}

	/**
	 * Never null; [0] is the reading, which may be empty only when the character has no Latin
	 * form at all.
	 */
	public static synchronized String[] getPinyins(char c) {
		String[] result = sCache.get(c);
		if (result != null) {
			return result;
		}
		String reading = String.valueOf(c);
		if (!isAsciiLetter(c)) {
			try {
				if (sTransliterator == null) {
					sTransliterator = Transliterator.getInstance(TRANSLITERATOR_ID);
				}
				reading = sTransliterator.transliterate(reading).trim();
			} catch (RuntimeException e) {
				reading = String.valueOf(c);
			}
		}
		result = new String[] { reading };
		sCache.put(c, result);
		return result;
	}

	private static boolean isAsciiLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}
}
