/*
 * Builds a lookup from IdentifierType ordinals to switch case numbers 1 to 6, leaving none and
 * plugin at 0. Each assignment has its own NoSuchFieldError guard, so a missing constant only
 * leaves its slot at 0 and does not fail class initialization.
 */
package hr.zalritro.arthur.common;

class AiSwitchMap {
	static final int[] identifierTypeSwitch = new int[IdentifierType.values().length];

	static {
		try {
			identifierTypeSwitch[IdentifierType.imei.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			identifierTypeSwitch[IdentifierType.ginger.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			identifierTypeSwitch[IdentifierType.sno2.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			identifierTypeSwitch[IdentifierType.mac.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			identifierTypeSwitch[IdentifierType.guid.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			identifierTypeSwitch[IdentifierType.buzz.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
	}
}
