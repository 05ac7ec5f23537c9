/*
 * Wraps one popup's bundle of texts, read through fixed keys, with three mutable flags that the
 * overlay sets as the popup is answered, confirmed or tapped. The has-methods test only whether
 * the key exists, so a key mapped to null counts as present while its getter returns null. The
 * message text has no has-method and is read directly.
 */
package com.lorbero.externaloverlay.model;

import android.os.Bundle;

/**
 * One popup row: its texts from the bundle that RNExternalOverlayModule.orderMapToBundle writes,
 * and the state the overlay gives it.
 */
public class PopupInfo {

    private final String key;
    private final Bundle data;
    /**
     * All three flags start false for every new popup and live only in this object, never in the
     * bundle.
     */
    private boolean pending = false;
    private boolean confirmed = false;
    private boolean expanded = false;

    /**
     * config carries the popup's optional position (x, y), which the overlay does not read.
     */
    public PopupInfo(String key, Bundle data, Bundle config) {
        // config is accepted but not stored; only key and data are kept.
        this.key = key;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return data.getString("message");
    }

    public boolean hasMessageBold() {
        return data.containsKey("message_bold");
    }

    public String getMessageBold() {
        return data.getString("message_bold");
    }

    public boolean hasMessageLong() {
        return data.containsKey("message_long");
    }

    public String getMessageLong() {
        return data.getString("message_long");
    }

    public boolean hasInfoText() {
        return data.containsKey("info_text");
    }

    public String getInfoText() {
        return data.getString("info_text");
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
