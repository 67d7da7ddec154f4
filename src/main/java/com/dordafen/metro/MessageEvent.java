/*
 * Immutable event carrying one text tag, posted through EventBus.
 */
package com.dordafen.metro;

public class MessageEvent {

    public final String text;

    public MessageEvent(String text) {
        this.text = text;
    }
}
