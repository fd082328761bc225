// Stand-in for the Google API client's JSON error response exception (not the real library): carries the HTTP status.
package com.google.api.client.googleapis.json;

import java.io.IOException;

public class GoogleJsonResponseException extends IOException {
    private static final long serialVersionUID = 1L;

    private final int status;

    public GoogleJsonResponseException(int status, String message) {
        super(status + " " + message);
        this.status = status;
    }

    public int b() {
        return status;
    }
}
