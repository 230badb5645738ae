/*
 * Stand-in for the Amplitude SDK's com.amplitude.api.Amplitude: gives the default client.
 */
package com.amplitude.api;

public class Amplitude {

    private static final AmplitudeClient INSTANCE = new AmplitudeClient();

    public static AmplitudeClient getInstance() {
        return INSTANCE;
    }
}
