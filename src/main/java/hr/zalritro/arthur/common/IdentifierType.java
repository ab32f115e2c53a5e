/*
 * Eight identifier kinds; AiSwitchMap gives case numbers to six of them, leaving none and plugin
 * at 0.
 */
package hr.zalritro.arthur.common;

enum IdentifierType {
    none,
    buzz,
    imei,
    ginger,
    sno2,
    mac,
    guid,
    plugin
}
