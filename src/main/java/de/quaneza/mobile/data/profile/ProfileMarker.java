/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package de.quaneza.mobile.data.profile;

public class ProfileMarker { }
