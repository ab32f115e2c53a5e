/*
 * Immutable pairing of an identifier type with an enabled flag.
 */
package hr.zalritro.arthur.common;

class AiFlagPair {
	AiFlagPair(IdentifierType type, boolean enabled) {
		this.type = type;
		this.enabled = enabled;
	}
	final IdentifierType type;
	final boolean enabled;
}
