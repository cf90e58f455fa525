/*
 * Shape kinds rectange, fold, curve and circle, plus none for no shape.
 */
package com.android.liuxqsmile.imagecorrect;

enum ShapeState {
    rectange, fold, curve, circle, none
}
