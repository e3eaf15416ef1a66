/*
 * Guards values at method entry: each public check in the nested Container, Argument and Pointer
 * groups validates its inputs, logs any failure through Logger.logError under "check failed", then
 * throws, and otherwise returns the checked value unchanged so a caller can validate and assign in
 * one expression. Emptiness tests for containers and arguments share the private isEmpty helper,
 * which understands collections, maps, character sequences and arrays. Label or message parameters
 * are validated before the value, except in the NonEmpty methods, which test the value for null
 * first.
 */
package com.beldenix.eppclient.util;

import com.beldenix.eppclient.exception.EmptyArgumentException;
import com.beldenix.eppclient.exception.EmptyContainerException;
import com.beldenix.eppclient.exception.NullArgumentException;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class Check {

    private Check() {
    }

    /**
     * Decides emptiness by testing the runtime type in a fixed order: Collection, Map,
     * CharSequence, then any array through reflection. For example an empty String gives true, new
     * int[3] gives false, and an Integer matches no branch and ends in a logged
     * IllegalArgumentException. A null container is handed to Assert.Argument.NonNull before any
     * type test.
     */
    private static <T> boolean isEmpty(final Object container) {

        Assert.Argument.NonNull(container, "container");

        boolean isEmpty;

        if (container instanceof Collection<?>) {

            Collection<?> collection = (Collection<?>)container;

            isEmpty = collection.isEmpty();

        } else if (container instanceof Map<?, ?>) {

            Map<?, ?> map = (Map<?, ?>)container;

            isEmpty = map.isEmpty();

        } else if (container instanceof CharSequence) {

            CharSequence charSequence = (CharSequence)container;

            isEmpty = (charSequence.length() == 0);

        } else if (container.getClass().isArray()) {

            // Array.getLength accepts primitive arrays such as int[] as well as reference arrays,
            // which a cast to Object[] would not.
            isEmpty = Array.getLength(container) == 0;

        } else {

            final IllegalArgumentException exc = new IllegalArgumentException("container is not an Collection, Map, CharSequence or array (primitive or reference)");

            // Logging before the throw records the failure even when a caller catches the
            // exception and carries on.
            Logger.logError("check failed", exc);

            throw exc;
        }

        return isEmpty;
    }

    public static class Container {

        private Container() {
        }

        /**
         * Checks the label first: a null name throws NullArgumentException and an empty one
         * EmptyArgumentException, both naming the parameter "containerName". Only then is a null
         * container reported, as a NullPointerException whose message is the caller's label, so
         * NonNull(null, "items") throws with message "items".
         */
        public static <T> T NonNull(T container, final String containerName) {

            if (containerName == null) {

                final NullArgumentException exc = new NullArgumentException("containerName");

                Logger.logError("check failed", exc);

                throw exc;
            }

            if (isEmpty(containerName)) {

                final EmptyArgumentException exc = new EmptyArgumentException("containerName");

                Logger.logError("check failed", exc);

                throw exc;
            }

            if (container == null) {

                final NullPointerException exc = new NullPointerException(containerName);

                Logger.logError("check failed", exc);

                throw exc;
            }

            return container;
        }

        /**
         * Unlike NonNull, tests the container for null before the label and reports it under the
         * fixed text "container" rather than the caller's name. An empty container raises
         * EmptyContainerException carrying containerName; a value of a type isEmpty does not
         * recognise raises IllegalArgumentException instead.
         */
        public static <T> T NonEmpty(T container, String containerName) {

            if (container == null) {

                final NullArgumentException exc = new NullArgumentException("container");

                Logger.logError("check failed", exc);

                throw exc;
            }

            if (containerName == null) {

                final NullArgumentException exc = new NullArgumentException("containerName");

                Logger.logError("check failed", exc);

                throw exc;
            }

            if (isEmpty(containerName)) {

                final EmptyArgumentException exc = new EmptyArgumentException("containerName");

                Logger.logError("check failed", exc);

                throw exc;
            }

            if (isEmpty(container)) {

                final EmptyContainerException exc = new EmptyContainerException(containerName);

                Logger.logError("check failed", exc);

                throw exc;
            }

            return container;
        }

        /**
         * Because NonNull runs before NonEmpty, a null container surfaces as a
         * NullPointerException with the caller's label, never as NonEmpty's
         * NullArgumentException("container"); the label is checked again inside both calls.
         */
        public static <T> T NonNullOrEmpty(T container, String containerName) {

            if (containerName == null) {

                final NullArgumentException exc = new NullArgumentException("containerName");

                Logger.logError("check failed", exc);

                throw exc;
            }

            if (isEmpty(containerName)) {

                final EmptyArgumentException exc = new EmptyArgumentException("containerName");

                Logger.logError("check failed", exc);

                throw exc;
            }

            NonNull(container, containerName);
            NonEmpty(container, containerName);

            return container;
        }
    }

    public static class Argument {

        private Argument() {
        }

        /**
         * Same order as Container.NonNull, but a null argument raises NullArgumentException
         * labelled with argumentName rather than NullPointerException.
         */
        public static <T> T NonNull(T argument, String argumentName) {

            if (argumentName == null) {

                final NullArgumentException exc = new NullArgumentException("argumentName");

                Logger.logError("check failed", exc);

                throw exc;
            }

            if (isEmpty(argumentName)) {

                final EmptyArgumentException exc = new EmptyArgumentException("argumentName");

                Logger.logError("check failed", exc);

                throw exc;
            }

            if (argument == null) {

                final NullArgumentException exc = new NullArgumentException(argumentName);

                Logger.logError("check failed", exc);

                throw exc;
            }

            return argument;
        }

        /**
         * An empty argument raises EmptyArgumentException with argumentName, where the Container
         * version uses EmptyContainerException; a null argument is reported under the fixed text
         * "argument".
         */
        public static <T> T NonEmpty(T argument, String argumentName) {

            if (argument == null) {

                final NullArgumentException exc = new NullArgumentException("argument");

                Logger.logError("check failed", exc);

                throw exc;
            }

            if (argumentName == null) {

                final NullArgumentException exc = new NullArgumentException("argumentName");

                Logger.logError("check failed", exc);

                throw exc;
            }

            if (isEmpty(argumentName)) {

                final EmptyArgumentException exc = new EmptyArgumentException("argumentName");

                Logger.logError("check failed", exc);

                throw exc;
            }

            if (isEmpty(argument)) {

                final EmptyArgumentException exc = new EmptyArgumentException(argumentName);

                Logger.logError("check failed", exc);

                throw exc;
            }

            return argument;
        }

        /**
         * NonNull runs first, so a null argument yields NullArgumentException with argumentName,
         * not NonEmpty's fixed "argument" label.
         */
        public static <T> T NonNullOrEmpty(T argument, String argumentName) {

            if (argumentName == null) {

                final NullArgumentException exc = new NullArgumentException("argumentName");

                Logger.logError("check failed", exc);

                throw exc;
            }

            if (isEmpty(argumentName)) {

                final EmptyArgumentException exc = new EmptyArgumentException("argumentName");

                Logger.logError("check failed", exc);

                throw exc;
            }

            NonNull(argument, argumentName);
            NonEmpty(argument, argumentName);

            return argument;
        }
    }

    public static class Pointer {

        private Pointer() {
        }

        /**
         * Plain null check with no label; the thrown NullPointerException carries no message.
         */
        public static <T> T NonNull(T pointer) {

            if (pointer == null) {

                final NullPointerException exc = new NullPointerException();

                Logger.logError("check failed", exc);

                throw exc;
            }

            return pointer;
        }

        public static <T> T NonNull(T pointer, String msg) {

            // The message must itself be a non-null, non-empty string, so NonNull(x, "") throws
            // EmptyArgumentException even when x is not null.
            Argument.NonNullOrEmpty(msg, "msg");

            if (pointer == null) {

                final NullPointerException exc = new NullPointerException(msg);

                Logger.logError("check failed", exc);

                throw exc;
            }

            return pointer;
        }
    }
}
