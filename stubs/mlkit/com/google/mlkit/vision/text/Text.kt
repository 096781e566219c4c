// Stand-in for Google ML Kit's recognized Text: blocks of lines, each with its text and box.
package com.google.mlkit.vision.text

import android.graphics.Rect

/**
 * Unlike ML Kit's Text, there is no whole text, no corner points and no elements.
 */
class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}
