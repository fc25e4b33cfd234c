/*
 * Unchecked IllegalStateException subtype that adds no members of its own.
 */
package connection;

public class ConnectionStateException extends IllegalStateException {
}
