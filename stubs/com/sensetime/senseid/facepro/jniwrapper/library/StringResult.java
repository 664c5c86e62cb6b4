package com.sensetime.senseid.facepro.jniwrapper.library;

// Stand-in for the vendor's string result (its library is not available).
public class StringResult {
    private final String string;

    public StringResult(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }
}
