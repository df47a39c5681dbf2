/*
 * Declares an empty data type with no fields or methods.
 */
package app.data;

public class ServerTime {
}
