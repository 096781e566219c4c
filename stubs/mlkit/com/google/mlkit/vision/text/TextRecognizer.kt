// Stand-in for Google ML Kit's TextRecognizer, whose OCR engine is native Android code that does
// not load on the JVM. It reads no pixels: process() answers with the lines of text in view of the
// phone's camera, which whoever plays the scene sets.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class TextRecognizer internal constructor() : Closeable {
    /**
     * The task is already complete, unlike ML Kit's, which finishes after recognition; every line
     * comes as a block of its own.
     */
    fun process(image: InputImage): Task<Text> = Tasks.forResult(Text(inView().map { Text.TextBlock(listOf(it)) }))

    override fun close() {}

    companion object {
        /** The lines of text in view of the phone's camera, asked afresh for each frame; none by default. */
        @Volatile @JvmStatic var inView: () -> List<Text.Line> = { emptyList() }
    }
}
