package com.cyravik.sonyremote

/** Layout arithmetic kept apart from the views so it can be tested on its own. */
object Geometry {

    /**
     * The largest box of [aspect] that fits the available space, as
     * [width, height, spare width, spare height].
     */
    fun pictureBox(availableWidth: Int, availableHeight: Int, aspect: Double = 16.0 / 9.0): IntArray {
        // Non-positive space or ratio gives an all-zero result.
        if (availableWidth <= 0 || availableHeight <= 0 || aspect <= 0.0)
            return intArrayOf(0, 0, 0, 0)
        var w = availableWidth
        // Example: 1000×500 at 16:9 gives h 563, above 500, so h 500, w 889, spare 111 wide and 0
        // high.
        var h = Math.round(w / aspect).toInt()
        if (h > availableHeight) { h = availableHeight; w = Math.round(h * aspect).toInt() }
        return intArrayOf(w, h, availableWidth - w, availableHeight - h)
    }

    /**
     * Does a touch at (x, y) fall in the middle half of the area, in both directions?
     */
    fun inMiddle(x: Float, y: Float, width: Float, height: Float) =
        x in width * .25f..width * .75f && y in height * .25f..height * .75f
}
