/*
 * Prints tracker errors and messages to standard output; when a message contains '=', it also
 * builds a focus point from the text after it and prints the URL CyveRixUrlBuildingStrategy makes.
 */
package com.cyverix.app;

import com.boxysystems.jgoogleanalytics.FocusPoint;
import com.boxysystems.jgoogleanalytics.LoggingAdapter;

class TrackerLoggingAdapter implements LoggingAdapter {
    @Override
    public void logError(String error) {
        System.out.println("Tracker error: " + error);
    }

    @Override
    public void logMessage(String message) {
        System.out.println("Tracker message: " + message);
        final CyveRixUrlBuildingStrategy buildingStrategy = new CyveRixUrlBuildingStrategy(
                    "Easy_ Edit", Main.IMPLEMENTATION_VERSION, "UA-000000-0");
        // Only part[1] is used, so "a=b=c" gives "b".
        final String part[] = message.split("=");
        if (part.length > 1) {
            String url = buildingStrategy.buildURL(new FocusPoint(part[1]));
            System.out.println("Tracker url: " + url);
        }
    }
    
}
