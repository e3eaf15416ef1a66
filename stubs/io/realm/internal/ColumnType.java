/*
 * Stand-in for the Realm runtime (not served by any registry), written from the project's callers.
 */
package io.realm.internal;

public enum ColumnType {
    INTEGER, BOOLEAN, STRING, DOUBLE, FLOAT, DATE, LINK
}
