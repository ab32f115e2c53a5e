/*
 * Checked exception type with an optional message and no fields of its own.
 */
package hr.zalritro.arthur.common.utils;

public class ConfigException extends Exception {

    public ConfigException() {
    }

    public ConfigException(String message) {
        super(message);
    }
}
