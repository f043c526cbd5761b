// Stand-in for the Google Directions library: a route request. It runs on the main thread, telling
// its listener of the start and then of the routes found, or of the failure.
package com.directions.route;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public abstract class AbstractRouting {
    public enum TravelMode {
        DRIVING(40);

        final double kilometresPerHour;

        TravelMode(double kilometresPerHour) {
            this.kilometresPerHour = kilometresPerHour;
        }
    }

    private final RoutingListener listener;

    AbstractRouting(RoutingListener listener) {
        this.listener = listener;
    }

    abstract ArrayList<Route> findRoutes() throws RouteException;

    public void execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRoutingStart();
                ArrayList<Route> routes;
                try {
                    routes = findRoutes();
                } catch (RouteException e) {
                    listener.onRoutingFailure(e);
                    return;
                }
                listener.onRoutingSuccess(routes, 0);
            }
        });
    }
}
