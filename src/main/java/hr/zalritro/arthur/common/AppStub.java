/*
 * Empty package-private class with no members and no behavior.
 */
package hr.zalritro.arthur.common;

class AppStub {
}
