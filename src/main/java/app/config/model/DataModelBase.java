/*
 * Declares an empty class that has no fields or methods.
 */
package app.config.model;

@SuppressWarnings("unused")
public class DataModelBase {

}
