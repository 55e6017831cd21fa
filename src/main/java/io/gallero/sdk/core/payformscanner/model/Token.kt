package io.gallero.sdk.core.payformscanner.model

/**
 * A token of a detected pay form.
 */
class Token
