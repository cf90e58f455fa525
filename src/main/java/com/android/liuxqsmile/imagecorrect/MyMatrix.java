/*
 * Thin static wrappers over android.opengl.Matrix that fix every array offset at zero, for 4x4
 * column-major inversion and matrix-matrix and matrix-vector products.
 */
package com.android.liuxqsmile.imagecorrect;

import android.opengl.Matrix;

public class MyMatrix extends Matrix {

    public static void myInvertM(float[] mInv, float[] m) {
        invertM(mInv, 0, m, 0);
    }

    public static void myMultiplyMM(float[] result, float[] lhs, float[] rhs) {
        multiplyMM(result, 0, lhs, 0, rhs, 0);
    }

    public static void myMultiplyMV(float[] resultV, float[] lhsM, float[] rhsV) {
        multiplyMV(resultV, 0, lhsM, 0, rhsV, 0);
    }

}
