// Stand-in for Google ML Kit's TextRecognition: hands out the stand-in recognizer.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    /**
     * The options are ignored, and each call gives a new recognizer.
     */
    @JvmStatic fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}
