package com.cyravik.sonyremote

/**
 * The transport we're currently driving.
 */
enum class Source(val id: String, val title: String, val detail: String) {
    /** The A7 V over its own Wi-Fi. */
    SONY_DIRECT("sony", "SONY DIRECT", "A7 V, over the camera's own Wi-Fi"),

    /** The ACCSOON CineView Nano picture, with camera keys over Bluetooth. */
    ACCSOON(
            "accsoon",
            "ACCSOON",
            "CineView Nano picture, camera keys over Bluetooth"
    );

    companion object {
        /**
         * Exact, case-sensitive match on id; returns null for unknown ids.
         */
        fun fromId(id: String): Source? = entries.firstOrNull { it.id == id }
    }
}
