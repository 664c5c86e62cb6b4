package org.tensorflow.lite;

/** Stand-in for TensorFlow Lite's delegate type (nothing is called on it). */
public interface Delegate {
}
