/*
 * Stand-in for the Realm runtime (not served by any registry), written from the project's callers.
 * Thrown when a stored table does not match its model.
 */
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
    public RealmMigrationNeededException(String path, String message) {
        // The path is only appended to the message here, while Realm's exception keeps it apart
        // and returns it from getPath.
        super(message + " (" + path + ")");
    }
}
