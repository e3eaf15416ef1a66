package com.beldenix.eppclient.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

//-----------------------------------C L A S S----------------------------------
/**
 * Defines 'assert' methods for programming by contract (not specified
 * argument/result values).
 * <p>
 * The assertions are turned off here: the public assert methods check nothing.
 * Therefore the Assert methods are not intended to be used for checking users'
 * input or other wrong program behaviour.
 */
public class Assert
{
    //--------------------F I E L D   S E C T I O N------------------------
    /** Private ctor - prevents initialisation in another classes */
    private Assert()
    //~
    {
        super();
    }
    //----------------F I E L D   S E C T I O N   E N D------------------------
    //------------------M E T H O D   S E C T I O N--------------------------
    /**
     * Asserts on pointers (turned off).
     */
    public static class Pointer
    {
        /**
         * Both NonNull and Null have empty bodies, so null and non-null pointers pass alike. Java
         * still evaluates the caller's argument expressions before the call, so any side effects
         * in them still happen.
         */
        private Pointer() { super(); }
        //~
        /**
         * Asserts that the <code>pointer</code> is not <code>null</code> (turned off).
         * @param pointer
         */
        public static void NonNull(Object pointer)
        //!
        {
        }
        /**
         * Asserts that the <code>pointer</code> is not <code>null</code> (turned off).
         * @param pointer
         * @param errorMessage
         */
        public static void NonNull(Object pointer, String errorMessage)
        //!
        {
        }
        /**
         * Asserts that the <code>pointer</code> is <code>null</code> (turned off).
         * @param pointer
         */
        public static void Null(Object pointer)
        //!
        {
        }
        /**
         * Asserts that the <code>pointer</code> is <code>null</code> (turned off).
         * @param pointer
         * @param errorMessage
         */
        public static void Null(Object pointer, String errorMessage)
        //!
        {
        }
    }
    //~
    /**
     * Asserts on expressions (internal program invariants etc.; turned off).
     */
    public static class Expression
    {
        /**
         * True never throws, even when given false. Code placed after an Expression.True call must
         * not rely on that condition holding.
         */
        private Expression() { super(); }
        //~
        /**
         * Asserts that the <code>expression</code> is <code>true</code> (turned off).
         */
        public static void True(boolean expression)
        //!
        {
        }
        /**
         * Asserts that the <code>expression</code> is <code>true</code> (turned off).
         * @param expression The expression to be tested
         * @param errorMessage The message for a failed assertion
         */
        public static void True(boolean expression, String errorMessage)
        //~ prod
        {
        }
    }
    //~
    /**
     * Asserts on method arguments (turned off).
     */
    public static class Argument
    {
        /**
         * These methods accept any argument, including null or an empty collection, and have no
         * effect.
         */
        private Argument() { super(); }
        //~
        /**
         * Asserts that the <code>argument</code> is not <code>null</code> and not an
         * empty (<code>isEmpty()</code> etc) <code>collection</code> (turned off).
         */
        public static void NonNullOrEmpty(Object argument, String argumentName)
        //~
        {
        }
        /**
         * Asserts that the <code>argument</code> is not <code>null</code> (turned off).
         */
        public static void NonNull(Object argument, String argumentName)
        //~
        {
        }
        /**
         * Asserts that the <code>argument</code> is not an
         * empty (<code>isEmpty()</code> etc) <code>collection</code> (turned off).
         */
        public static void NonEmpty(Object argument, String argumentName)
        //~
        {
        }
    }
    //~
    /**
     * Asserts on containers (turned off).
     */
    public static class Container
    {
        /**
         * Like Argument, these methods accept any container, null or empty, and do nothing.
         */
        private Container() { super(); }
        //~
        /**
         * Asserts that the <code>container</code> is not <code>null</code> and not an
         * empty (<code>isEmpty()</code> etc) <code>collection</code> (turned off).
         */
        public static void NonNullOrEmpty(Object container, String containerName)
        //~
        {
        }
        /**
         * Asserts that the <code>container</code> is not <code>null</code> (turned off).
         */
        public static void NonNull(Object container, String containerName)
        //~
        {
        }
        /**
         * Asserts that the <code>container</code> is not an
         * empty (<code>isEmpty()</code> etc) <code>collection</code> (turned off).
         */
        public static void NonEmpty(Object container, String containerName)
        //~
        {
        }
    }
    /**
     * Tests if the <code>container</code> is empty.
     * @return <code>true<code> if the given <code>container</code> is an empty
     * Collection, Map, CharSequence or array.
     * @throws AssertionError if the <code>container</code> is <code>null</code>
     */
    private static boolean isEmpty(Object container)
    //!
    {
            // This starts as true and the fallback Expression.True call below does not throw. So
            // an object that is not a Collection, Map, CharSequence or array is reported as empty.
            boolean isEmpty = true;

            // Null is the only input that throws here. The error is logged as fatal first, so it
            // is recorded even if a caller catches it.
            if (container == null)
            //!
            {
                AssertionError assertionError = new AssertionError("null argument 'container'");
                Logger.logFatal("Assertion failed", assertionError);
                throw assertionError;
            }

            // Arrays are tested last through reflection, and Array.getLength accepts both
            // primitive and reference arrays. For example, new int[0] and "" are both empty, while
            // a one-element list is not.
            if (container instanceof Collection<?>) isEmpty = ((Collection<?>) container).isEmpty();

            else if (container instanceof Map<?, ?>) isEmpty = ((Map<?, ?>) container).isEmpty();

            else if (container instanceof CharSequence) isEmpty = ((CharSequence) container).length() == 0;

            // reflection
            else if (container.getClass().isArray()) isEmpty = Array.getLength(container) == 0;

            else Assert.Expression.True(false, "container is not an Collection, Map, CharSequence or array (primitive or reference)");

            return isEmpty;
    }
    //~
}
//-------------------------------C L A S S   E N D------------------------------
