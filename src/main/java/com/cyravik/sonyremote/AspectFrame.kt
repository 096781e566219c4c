/*
 * Sizes a frame to the largest box of its aspect ratio that fits the measure specs and forces
 * every child to exactly that box. Changing the aspect starts a new layout pass only when the
 * change is large enough to matter.
 */
package com.cyravik.sonyremote

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A frame whose size follows a fixed aspect ratio while fitting inside the space
 * it is given.
 */
class AspectFrame @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    var aspect = 16.0 / 9.0
        set(value) {
            // Ratios of zero or below are ignored, and so are changes under 0.001. This means
            // setting the same value again does not re-layout.
            if (value > 0 && abs(value - field) > 1e-3) {
                field = value
                requestLayout()
            }
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        // When either size is zero there is nothing to fit, so FrameLayout measures as usual.
        if (availableWidth <= 0 || availableHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // Only width and height are used. For example, 1000×500 at 16:9 gives a height of 563,
        // which is too tall, so the box becomes 889×500.
        val (width, height) = Geometry.pictureBox(availableWidth, availableHeight, aspect)
        setMeasuredDimension(width, height)
        // Children fill the box exactly.
        measureChildren(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
    }
}
