/*
 * Holds one driver answer as an immutable pair: the popup's key and the minutes chosen, both fixed
 * by the constructor.
 */
package com.lorbero.externaloverlay.events;

/**
 * Posted on EventBus by OverlayService when the driver answers a popup; -1 minutes is a cancel.
 */
public class DriverAction {

    private final String key;
    private final int chosenMinutes;

    public DriverAction(String key, int chosenMinutes) {
        this.key = key;
        this.chosenMinutes = chosenMinutes;
    }

    public String getKey() {
        return key;
    }

    public int getChosenMinutes() {
        return chosenMinutes;
    }
}
