// Stand-in for the Baidu LBS map SDK (com.baidu.mapapi, not served): coordinate systems.
package com.baidu.mapapi;

public enum CoordType {
    BD09LL, GCJ02
}
