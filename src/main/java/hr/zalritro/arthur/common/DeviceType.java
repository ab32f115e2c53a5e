/*
 * Three device categories: UNKNOWN, NEXUS and OTHERS, with no behavior attached.
 */
package hr.zalritro.arthur.common;

enum DeviceType {
    UNKNOWN,
    NEXUS,
    OTHERS
}
