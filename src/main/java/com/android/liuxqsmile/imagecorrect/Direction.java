/*
 * Orientation choices for ImageViewer; only landscape inverts the target ratio.
 */
package com.android.liuxqsmile.imagecorrect;

enum Direction {
    portrait, landscape, original
}
