// Stand-in for the Baidu LBS search SDK (com.baidu.mapapi.search, not served): the result of an address-to-point lookup.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
