/*
 * Declares the key under which the picker request code is saved.
 */
package de.quaneza.scanlib

private const val STATE_PICKER_REQUEST_CODE_KEY = "state_picker_request_code"
