/*
 * Display states that Keys.lit picks for each remote button.
 */
package com.cyravik.sonyremote

enum class Lit { OFF, ON, DEAD }
