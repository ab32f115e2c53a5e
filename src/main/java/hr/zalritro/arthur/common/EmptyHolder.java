package hr.zalritro.arthur.common;

/**
 * Has no fields or methods, so an instance carries no state.
 */
class EmptyHolder {
}
