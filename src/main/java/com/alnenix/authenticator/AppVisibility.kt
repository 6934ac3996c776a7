package com.alnenix.authenticator

/**
 * Whether MainActivity is resumed; the watch posts a login request only while it is not.
 */
object AppVisibility {
    @Volatile private var resumed = false

    fun setResumed(value: Boolean) { resumed = value }
    fun isResumed(): Boolean = resumed
}
