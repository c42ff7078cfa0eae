/*
 * An event with one message string; MainActivity clears its route rows when it receives it.
 */
package com.dordafen.metro;

/**
 * Posted on EventBus when a new plan starts and the routes shown so far are dropped.
 */
public class ResetRouteEvent {
    public final String message;

    public ResetRouteEvent(String message) {
        this.message = message;
    }
}
