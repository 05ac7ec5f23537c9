/*
 * Names the commands an intent can carry to the overlay service, as one nested enum.
 */
package com.lorbero.externaloverlay;

public class Defs {

    /**
     * The command an intent carries to OverlayService as its Serializable "type" extra.
     */
    public enum OverlayCommandType {
        OPEN,
        UPDATE,
        CLOSE,
        CLOSEALL,
        CLOSE_CIRCLE,
        SHOW_CIRCLE
    }
}
