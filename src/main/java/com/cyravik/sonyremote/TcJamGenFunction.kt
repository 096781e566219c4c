package com.cyravik.sonyremote

// Function reference to TcJamActivity.gen
internal class TcJamGenFunction(private val receiver: TcJamActivity) : () -> Long {
    /**
     * Each call reads gen() afresh from the held activity; nothing cached.
     */
    override fun invoke(): Long = receiver.gen()
}
