// Stand-in for the Google Directions library: one route, its length in metres and its duration in
// seconds.
package com.directions.route;

public class Route {
    private final int distanceValue;
    private final int durationValue;

    Route(int distanceValue, int durationValue) {
        this.distanceValue = distanceValue;
        this.durationValue = durationValue;
    }

    public int getDistanceValue() {
        return distanceValue;
    }

    public int getDurationValue() {
        return durationValue;
    }
}
