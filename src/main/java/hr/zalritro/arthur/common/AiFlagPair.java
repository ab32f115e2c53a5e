package hr.zalritro.arthur.common;

/**
 * Identifier type with an enabled flag.
 */
class AiFlagPair {
	AiFlagPair(IdentifierType aValue, boolean bValue) {
		type = aValue;
		enabled = bValue;
	}
	final IdentifierType type;
	final boolean enabled;
}
