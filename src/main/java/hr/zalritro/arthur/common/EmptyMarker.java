/*
 * Declares an empty class with no fields, methods or constructors.
 */
package hr.zalritro.arthur.common;

class EmptyMarker
{
}
