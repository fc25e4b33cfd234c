package Y1;

/**
 * The last argument of a_2's constructor, which never stores it.
 */
final class f_2 {
}
