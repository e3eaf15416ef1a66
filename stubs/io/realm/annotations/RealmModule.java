/*
 * Stand-in for the Realm runtime (not served by any registry), written from the project's callers.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    /**
     * Realm's own RealmModule also takes a classes list of model types; this stub has only these
     * two flags.
     */
    boolean allClasses() default false;

    boolean library() default false;
}
