/*
 * Empty class that declares no fields or methods.
 */
package hr.zalritro.arthur.common.utils;

class Placeholder {
}
