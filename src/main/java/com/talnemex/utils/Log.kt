package com.talnemex.utils

/**
 * Kotlin front of [LogTv]: a String tag is used as is, any other object gives its class name.
 * The lambda forms build their message only when a logger listens.
 */
object Log {

    @JvmStatic
    fun d(tag: Any, msg: String?) {
        if (tag is String) LogTv.d(tag, msg) else LogTv.d(tag, msg)
    }

    @JvmStatic
    fun d(tag: Any, msg: () -> String) {
        if (LogTv.hasActiveLoggers()) d(tag, msg())
    }

    @JvmStatic
    fun e(tag: Any, throwable: Throwable?) {
        if (tag is String) LogTv.e(tag, throwable) else LogTv.e(tag, throwable)
    }

    @JvmStatic
    fun e(tag: Any, msg: String?, throwable: Throwable?) {
        val text = "$msg: ${throwable?.message}"
        if (tag is String) LogTv.e(tag, text) else LogTv.e(tag, text)
    }
}
