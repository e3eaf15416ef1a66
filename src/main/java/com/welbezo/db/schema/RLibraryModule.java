/*
 * Realm library module that registers every Realm model class in this library.
 */
package com.welbezo.db.schema;

import io.realm.annotations.RealmModule;

    @RealmModule(allClasses = true, library = true)
    public class RLibraryModule {
}
