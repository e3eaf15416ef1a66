package com.welbezo.rest.auth.util;

/**
 * Ways to authenticate.
 */
public enum AuthenticationMode {
    /**Authentication mode based on pin*/
    PIN_BASED,
    /**Authentication mode based on client id and secret*/
    CLIENT_SECRET_BASED;

    /**
     * Convert a string to an enum
     * @param enumString The enum string
     * @return AuthenticationMode The authentication mode in specific enum
     */
    public static AuthenticationMode convertToEnum(String enumString){
        AuthenticationMode vAuthenticationMode = null;
        // Unknown names, wrong case and null all fall back to CLIENT_SECRET_BASED instead of
        // throwing.
        try{
            vAuthenticationMode = AuthenticationMode.valueOf(enumString);
        }catch(Exception pException){
            vAuthenticationMode = CLIENT_SECRET_BASED;
        }
        return vAuthenticationMode;
    }
}
