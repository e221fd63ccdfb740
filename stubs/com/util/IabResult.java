/* Stand-in for in-app billing (see IabHelper): the response of a purchase; 0 is success. */
package com.util;

public class IabResult {
    private final int response;

    /**
     * Takes no message, unlike the library's IabResult(response, message).
     */
    public IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isFailure() {
        return response != 0;
    }
}
