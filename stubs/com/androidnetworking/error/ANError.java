// Stand-in for Fast Android Networking's ANError (com.androidnetworking), which is not served: the
// failure of one request.
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(Throwable cause) {
        super(cause);
    }
}
