/*
 * Stand-in for the Realm runtime (not served by any registry), written from the project's callers.
 * Marks the generated classes that back a model with a row.
 */
package io.realm.internal;

public interface RealmObjectProxy {
}
