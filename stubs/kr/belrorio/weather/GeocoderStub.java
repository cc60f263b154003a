/*
 * Stand-in for the device's geocoding service, which Robolectric does not have: every Geocoder
 * that the app makes answers with the addresses that the home-screen stand-in or a test puts here.
 */
package kr.belrorio.weather;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStub {
    static final List<Address> addresses = new ArrayList<>();

    @Implementation protected static boolean isPresent() { return true; }

    @Implementation protected List<Address> getFromLocation(double lat, double lon, int max) {
        return new ArrayList<>(addresses.subList(0, Math.min(max, addresses.size())));
    }
}
