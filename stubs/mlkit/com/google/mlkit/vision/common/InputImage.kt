// Stand-in for Google ML Kit's InputImage (served only as Android AARs whose OCR engine is native
// Android code that does not load on the JVM): it holds the frame and its rotation, nothing more.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val image: Image, val rotationDegrees: Int) {
    companion object {
        /**
         * The rotation is not checked here; ML Kit accepts only 0, 90, 180 or 270.
         */
        @JvmStatic fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
    }
}
