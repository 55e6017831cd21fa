package io.gallero.sdk.core.payformscanner.model

/**
 * The type a recognized pay form field was read as.
 */
enum class TokenType
