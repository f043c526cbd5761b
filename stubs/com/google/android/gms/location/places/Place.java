// Stand-in for a Places API place: name, address and coordinates, kept in plain fields.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    private final String name;
    private final String address;
    private final LatLng latLng;

    public Place(String name, String address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
