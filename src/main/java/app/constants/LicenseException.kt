/*
 * Error subclass with a fixed message about an invalid license or unavailable feature.
 */
package app.constants

class LicenseException : Error("License is not valid or feature not available")
