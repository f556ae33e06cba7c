/*
 * Robolectric shadow that replaces Geocoder, so lookups read the static known list instead of a
 * real backend. Because known is static, a value set by one test stays until another test replaces
 * it.
 */
package com.zenrotro.symefen;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Plays the geocoder's backend in tests (apply with @Config(shadows = Places.class)): it knows the
 * addresses a test puts into {@link #known}, by feature name and by position.
 */
@Implements(Geocoder.class)
public class Places {
    public static List<Address> known = List.of();

    @Implementation
    protected static boolean isPresent() {
        // Reporting a backend as present lets code that checks this go on to geocode.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
        // Matches when the latitude and longitude differences add up to under 0.001 degrees. For
        // example, an address at 45.4641,9.1919 matches the same coordinates, but not 0,0.
        return known.stream().filter(a -> Math.abs(a.getLatitude() - lat) + Math.abs(a.getLongitude() - lon) < 0.001)
                .limit(max).collect(Collectors.toList());
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        // Exact, case-sensitive match on the feature name.
        return known.stream().filter(a -> name.equals(a.getFeatureName())).limit(max).collect(Collectors.toList());
    }
}
