package com.cyravik.sonyremote

/** One button on the remote. */
enum class Key(val word: String) {
    /**
     * word can differ from the name: SHUTTER's is SHUT, IRIS's is F.
     */
    AF("AF"), MF("MF"), ISO("ISO"), SHUTTER("SHUT"), IRIS("F"),
    EV("EV"), WB("WB"), REC("REC"), SNAP("SNAP"), FULL("FULL");

    /** Every key but FULL sends a command to the camera. */
    val drivesCamera get() = this != FULL
}
