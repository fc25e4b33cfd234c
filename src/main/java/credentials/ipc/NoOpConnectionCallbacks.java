/*
 * Implements r1.a_2 with an empty body and adds no members of its own.
 */
package credentials.ipc;

public final class NoOpConnectionCallbacks implements r1.a_2 {
}
