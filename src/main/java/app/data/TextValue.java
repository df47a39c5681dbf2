/*
 * Holds one string value that is set only at construction.
 */
package app.data;

public class TextValue {

    public final String value;

    public TextValue(String value) {
        this.value = value;
    }
}
