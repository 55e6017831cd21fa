/*
 * Declares an error-level opt-in marker that callers must explicitly accept.
 */
package app.annotations

@RequiresOptIn(level = RequiresOptIn.Level.ERROR)
annotation class ApiLevelError
