/*
 * Unchecked exception with a message, so callers that throw it need no throws clause.
 */
package com.syvibex.client;

public class IBeaconServiceNotAvailableException extends RuntimeException {
    private static final long serialVersionUID = 2242747823097637727L;
    
    public IBeaconServiceNotAvailableException(String detailMessage){
        super(detailMessage);
    }
}
