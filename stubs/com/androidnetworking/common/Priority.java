// Stand-in for Fast Android Networking's Priority (com.androidnetworking), which is not served.
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
