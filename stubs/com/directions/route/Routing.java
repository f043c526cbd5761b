// Stand-in for the Google Directions library: computes one route through the waypoints in order.
// Its distance is the sum of the straight-line distances between them, and its duration that
// distance at the travel mode's average speed. Alternative routes are never found, and the key is
// not needed as no service is asked.
package com.directions.route;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Routing extends AbstractRouting {
    private final TravelMode travelMode;
    private final LatLng[] waypoints;

    private Routing(Builder builder) {
        super(builder.listener);
        travelMode = builder.travelMode;
        waypoints = builder.waypoints;
    }

    @Override
    ArrayList<Route> findRoutes() throws RouteException {
        if (waypoints.length < 2) {
            throw new RouteException("A route needs at least two waypoints");
        }
        double metres = 0;
        float[] results = new float[1];
        for (int i = 1; i < waypoints.length; i++) {
            Location.distanceBetween(waypoints[i - 1].latitude, waypoints[i - 1].longitude,
                    waypoints[i].latitude, waypoints[i].longitude, results);
            metres += results[0];
        }
        double seconds = metres / (travelMode.kilometresPerHour * 1000 / 3600);
        ArrayList<Route> routes = new ArrayList<>();
        routes.add(new Route((int) Math.round(metres), (int) Math.round(seconds)));
        return routes;
    }

    public static class Builder {
        private TravelMode travelMode = TravelMode.DRIVING;
        private RoutingListener listener;
        private LatLng[] waypoints = new LatLng[0];

        public Builder travelMode(TravelMode travelMode) {
            this.travelMode = travelMode;
            return this;
        }

        public Builder withListener(RoutingListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder alternativeRoutes(boolean alternativeRoutes) {
            return this;
        }

        public Builder key(String key) {
            return this;
        }

        public Builder waypoints(LatLng... points) {
            waypoints = points;
            return this;
        }

        public Routing build() {
            return new Routing(this);
        }
    }
}
