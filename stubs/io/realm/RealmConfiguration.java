/*
 * Stand-in for the Realm runtime (not served by any registry), written from the project's callers.
 * A Realm's path (the context's files directory and the name) and its module's mediator.
 */
package io.realm;

import android.content.Context;

import io.realm.exceptions.RealmException;
import io.realm.internal.RealmProxyMediator;

import java.io.File;

public class RealmConfiguration {
    private final String path;
    private final RealmProxyMediator mediator;

    private RealmConfiguration(String path, RealmProxyMediator mediator) {
        this.path = path;
        this.mediator = mediator;
    }

    public String getPath() {
        return path;
    }

    RealmProxyMediator getMediator() {
        return mediator;
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";
        private Object module;

        public Builder(Context context) {
            directory = context.getFilesDir();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** This stand-in takes one module, as its callers pass. */
        public Builder setModules(Object baseModule, Object... additionalModules) {
            if (additionalModules.length > 0) {
                // Realm merges several modules into one schema; here a second module throws
                // instead.
                throw new IllegalArgumentException("Only one module is supported");
            }
            module = baseModule;
            return this;
        }

        /** The module's generated mediator is the class io.realm.<module name>Mediator. */
        public RealmConfiguration build() {
            // Without setModules, module is null and this throws NullPointerException; Realm uses
            // its default module instead.
            String mediatorName = "io.realm." + module.getClass().getSimpleName() + "Mediator";
            try {
                RealmProxyMediator mediator = (RealmProxyMediator) Class.forName(mediatorName).getDeclaredConstructor().newInstance();
                return new RealmConfiguration(new File(directory, name).getPath(), mediator);
            } catch (ReflectiveOperationException e) {
                throw new RealmException("No mediator " + mediatorName, e);
            }
        }
    }
}
