/*
 * Stand-in for the host platform's multi-language text value: the stand-in keeps one text, the
 * value in the current language.
 */
package kd.bos.dataentity.entity;

/**
 * A multi-language text (an ltext field's value).
 */
public class OrmLocaleValue {

    private final String value;

    /** A value holding the given text. */
    public OrmLocaleValue(String value) {
        this.value = value;
    }

    /** The text in the current language. */
    public String getLocaleValue() {
        return value;
    }
}
