/*
 * Pinch gestures multiply the activity's screen zoom by each scale step and show the result, so
 * zoom 2.0 times step 1.1 shows 2.2.
 */
package com.cyravik.sonyremote

import android.view.ScaleGestureDetector

open class PinchZoomListener(private val activity: TcJamActivity) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScale(d: ScaleGestureDetector): Boolean {
        activity.screen?.let {
            it.zoom = it.zoom * d.scaleFactor
            activity.verdict.text = "zoom %.1f×".format(it.zoom)
        }
        // Returning true even with no screen marks each step handled, so the next scaleFactor
        // counts only from this step.
        return true
    }
}
