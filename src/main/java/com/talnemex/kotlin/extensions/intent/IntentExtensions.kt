/*
 * Reads Serializable extras from a possibly null Intent, giving null when the intent or the extra
 * is absent.
 */
package com.talnemex.kotlin.extensions.intent

import android.content.Intent
import java.io.Serializable

fun <T : Serializable> Intent?.getSerializable(key: String): T? {
    @Suppress("UNCHECKED_CAST")
    return this?.getSerializableExtra(key) as? T
}

/**
 * Because T is reified, the cast checks the real type, so an extra of another type yields null.
 */
inline fun <reified T : Serializable> Intent?.getTypedSerializable(key: String): T? {
    return this?.getSerializableExtra(key) as? T
}
