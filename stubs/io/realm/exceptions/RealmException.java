/*
 * Stand-in for the Realm runtime (not served by any registry), written from the project's callers.
 */
package io.realm.exceptions;

public class RealmException extends RuntimeException {
    public RealmException(String message) {
        super(message);
    }

    public RealmException(String message, Throwable cause) {
        super(message, cause);
    }
}
