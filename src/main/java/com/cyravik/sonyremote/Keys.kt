package com.cyravik.sonyremote

object Keys {
    /** Keys whose camera command is built; none yet. */
    val BUILT = emptySet<Key>()

    /** Which keys a source offers. */
    fun offers(source: Source, key: Key) = when (source) {
        Source.SONY_DIRECT -> true
        Source.ACCSOON -> key in setOf(Key.AF, Key.MF, Key.REC, Key.SNAP, Key.FULL)
    }

    /**
     * Order matters: an unoffered key is DEAD even when on, and FULL lights from on alone.
     */
    fun lit(source: Source, key: Key, built: Set<Key>, connected: Boolean, on: Boolean) = when {
        !offers(source, key)  -> Lit.DEAD
        key.drivesCamera && (key !in built || !connected) -> Lit.DEAD
        on -> Lit.ON
        else -> Lit.OFF
    }
}
