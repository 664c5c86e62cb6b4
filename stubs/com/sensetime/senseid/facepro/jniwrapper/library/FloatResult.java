package com.sensetime.senseid.facepro.jniwrapper.library;

// Stand-in for the vendor's float result (its library is not available).
public class FloatResult {
    private final float value;

    public FloatResult(float value) {
        this.value = value;
    }

    public float getFloat() {
        return value;
    }
}
