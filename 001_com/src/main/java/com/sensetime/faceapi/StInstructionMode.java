/*
 * Integer codes for SIMD instruction set extensions: SSE, AVX and FMA.
 */
package com.sensetime.faceapi;

/**
 * Instruction set extension.
 */

public interface StInstructionMode {
    int ISA_SSE = 1;
    int ISA_AVX = 2;
    int ISA_FMA = 3;
}
