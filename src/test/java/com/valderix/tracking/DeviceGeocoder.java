/*
 * Replaces Geocoder's lookups in Robolectric tests, answering every lookup from one shared static
 * list that getFromLocationName reaches through getFromLocation.
 */
package com.valderix.tracking;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's geocoder for tests that name it in @Config(shadows): it answers every lookup, by
 * location or by name, with the addresses a test puts here. Robolectric's own geocoder has no
 * answer for a lookup by name on this API level.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    /**
     * The list is static and shared across tests, so a test clears it in setUp, as
     * EditMapActivityTest does.
     */
    public static final List<Address> ADDRESSES = new ArrayList<Address>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Returns a copy of at most maxResults entries, ignoring the coordinates. For example,
        // with three stored addresses and maxResults 1, only the first comes back.
        return new ArrayList<Address>(ADDRESSES.subList(0, Math.min(maxResults, ADDRESSES.size())));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return getFromLocation(0, 0, maxResults);
    }
}
