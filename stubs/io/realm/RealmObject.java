/*
 * Stand-in for the Realm runtime (not served by any registry), written from the project's callers.
 * A model object: unmanaged while realm and row are null, managed once a proxy is bound to a row.
 */
package io.realm;

import io.realm.internal.Row;

public abstract class RealmObject {
    protected Realm realm;
    protected Row row;

    /** False for an unmanaged object and for one whose row was deleted. */
    public boolean isValid() {
        return row != null && row.isAttached();
    }
}
