/*
 * Orders strings by comparing runs of digits by their numeric value and every other character one
 * by one. One shared, stateless instance comes from getInstance.
 */
package com.st.stm32cube.ide.common.utils.strings;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Compares strings in natural order: runs of digits compare by their value ("2" before "12")
 */
public class NaturalOrderComparator implements Comparator<String> {
	private static final NaturalOrderComparator instance = new NaturalOrderComparator();

	public static NaturalOrderComparator getInstance() {
		return instance;
	}

	@Override
	public int compare(String s1, String s2) {
		int i = 0;
		int j = 0;
		while (i < s1.length() && j < s2.length()) {
			if (Character.isDigit(s1.charAt(i)) && Character.isDigit(s2.charAt(j))) {
				int start1 = i;
				int start2 = j;
				while (i < s1.length() && Character.isDigit(s1.charAt(i))) {
					i++;
				}
				while (j < s2.length() && Character.isDigit(s2.charAt(j))) {
					j++;
				}
				// BigInteger keeps digit runs longer than a long comparable, so "file2" sorts
				// before "file12". Because "007" and "7" compare equal, the scan goes on past both
				// runs.
				int rc = new BigInteger(s1.substring(start1, i)).compareTo(new BigInteger(s2.substring(start2, j)));
				if (rc != 0) {
					return rc;
				}
			} else if (s1.charAt(i) != s2.charAt(j)) {
				return Character.compare(s1.charAt(i), s2.charAt(j));
			} else {
				i++;
				j++;
			}
		}
		// When one string runs out, the one with more characters left sorts after. For "a1"
		// against "a1b", both indexes stop at 2, giving (2 - 2) - (3 - 2) = -1.
		return (s1.length() - i) - (s2.length() - j);
	}
}
