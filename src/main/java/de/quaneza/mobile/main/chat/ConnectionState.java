/*
 * Three connection states: connected, in the middle of connecting, or failed with an error.
 */
package de.quaneza.mobile.main.chat;

public enum ConnectionState {
    CONNECTED, CONNECTING, ERROR
}
