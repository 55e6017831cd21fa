/*
 * Declares an empty public class that has no fields or methods.
 */
package io.gallero.dcscanner.model;

public class ScannerModelBase {

}
