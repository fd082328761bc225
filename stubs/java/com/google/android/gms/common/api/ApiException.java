// Stand-in for Play services' ApiException (not the real library): a failure with its status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int status;

    public ApiException(int status) {
        super("status " + status);
        this.status = status;
    }

    public int b() {
        return status;
    }
}
