/*
 * Immutable holder of two strings, first and second, set once at construction.
 */
package hr.zalritro.arthur.common;

class StringPair {
	StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}
	final String first;
	final String second;
}
