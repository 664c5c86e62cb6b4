package com.intellif.sx;

/** Stand-in for a vendor face reader that mipsFaceCrop only holds (nothing is called on it). */
public class ReadFace {
}
