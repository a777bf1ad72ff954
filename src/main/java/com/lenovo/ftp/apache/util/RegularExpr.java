/*
 * Matches a whole file name against a shell-style wildcard pattern: '*' spans any run of
 * characters, '?' matches one character, '[...]' matches one character from a set or range, with a
 * leading '^' negating it, and any other character must match itself. The public method turns the
 * name into a char array and hands it to a recursive private matcher that walks the pattern and
 * the name together.
 */
package com.lenovo.ftp.apache.util;

public class RegularExpr {
    private char[] pattern;

	public RegularExpr(String strPattern) {
		pattern = strPattern.toCharArray();
	}

	public boolean isMatch(String filename) {
		if (pattern.length == 1 && pattern[0] == '*')
			return true;
		return isMatch(filename.toCharArray(), 0, 0);
	}

	private boolean isMatch(final char[] chName, int nameIdx, int patternIdx) {
		char fc, lastc, pc;
		boolean bFirst, bMatch, bNegete;

		matchLoop:
		while (patternIdx < pattern.length) {
			pc = pattern[patternIdx++];
			switch (pc) {
			// Each '*' retries the rest of the pattern from successive name positions; for "*.txt"
			// on "a.txt" the try at position 0 fails on 'a' and the try at 1 succeeds.
			case '*':
				if (patternIdx >= pattern.length)
					return true;
				do {
					nameIdx++;
					if (isMatch(chName, nameIdx - 1, patternIdx))
						return true;
				} while (nameIdx < chName.length);
				return false;
			case '?':
				if (nameIdx >= chName.length)
					return false;
				nameIdx++;
				break;
			case '[':
				if (nameIdx >= chName.length)
					return false;
				fc = chName[nameIdx++];
				lastc = 0;
				bFirst = true;
				bMatch = false;
				bNegete = false;
				while (patternIdx < pattern.length) {
					pc = pattern[patternIdx++];
					if (pc == ']') {
						if (true == bFirst)
							bMatch = true;
						if (bNegete ? bMatch : !bMatch)
							return false;
						continue matchLoop;
					}
					if (bMatch)
						continue;
					if (pc == '^' && true == bFirst) {
						bNegete = true;
						continue;
					}
					bFirst = false;
					if (pc == '-') {
						if (patternIdx >= pattern.length)
							return false;
						pc = pattern[patternIdx++];
						// A range takes the previous class character as its low end: in "[a-c]",
						// 'a' sets lastc, so 'b' falls between 'a' and 'c' and matches.
						if (fc >= lastc && fc <= pc)
							bMatch = true;
						else
							bMatch = false;
						lastc = pc;
					} else {
						if (pc == fc)
							bMatch = true;
						else
							bMatch = false;
						lastc = pc;
					}
				}
				// character class without closing ']'
				return false;
			default:
				if (nameIdx >= chName.length) // exceeded
					return false;
				if (chName[nameIdx++] != pc)
					return false;
			}
		}

		// Running out of pattern counts as a match only if the whole name was consumed.
		if (nameIdx != chName.length)
			return false;

		return true;
	}
}
