// Stand-in for the AMap SDK class GeocodeResult (forward geocoding is never asked for here).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
