package hr.zalritro.arthur.common;

/**
 * Immutable pair of two strings.
 */
class StringPair {
	StringPair(String aValue, String bValue) {
		first = aValue;
		second = bValue;
	}
	final String first;
	final String second;
}
