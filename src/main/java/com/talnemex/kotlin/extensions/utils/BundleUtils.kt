/*
 * Builds Android Bundles from key/value pairs by matching each value's runtime type to a typed put
 * method, and reuses that builder to fill Intent extras and Fragment arguments.
 * getTypedSerializable reads a value back with a safe cast.
 */
package com.talnemex.kotlin.extensions.utils

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/**
 * Every pair goes into a single Bundle that is merged into the new Intent's extras.
 */
fun actionIntent(action: String, vararg extras: Pair<String, Any?>) = Intent(action).apply {
    putExtras(bundleOf(*extras))
}

/**
 * Pairs are applied in order, so a repeated key keeps its last value. The branch order decides the
 * stored type: a value that is both Parcelable and Serializable is stored as Parcelable, and any
 * type no branch matches throws.
 */
fun bundleOf(vararg params: Pair<String, Any?>): Bundle = Bundle().apply {
    params.forEach { param ->
        when (val value = param.second) {
            // A null value still creates the key, stored with a null value.
            null -> putSerializable(param.first, null)
            is Boolean -> putBoolean(param.first, value)
            is Byte -> putByte(param.first, value)
            is Char -> putChar(param.first, value)
            is Short -> putShort(param.first, value)
            is Int -> putInt(param.first, value)
            is Long -> putLong(param.first, value)
            is Float -> putFloat(param.first, value)
            is Double -> putDouble(param.first, value)
            is String -> putString(param.first, value)
            is CharSequence -> putCharSequence(param.first, value)
            is Parcelable -> putParcelable(param.first, value)
            is Serializable -> putSerializable(param.first, value)
            is BooleanArray -> putBooleanArray(param.first, value)
            is ByteArray -> putByteArray(param.first, value)
            is CharArray -> putCharArray(param.first, value)
            is DoubleArray -> putDoubleArray(param.first, value)
            is FloatArray -> putFloatArray(param.first, value)
            is IntArray -> putIntArray(param.first, value)
            is LongArray -> putLongArray(param.first, value)
            is Array<*> -> when {
                // isArrayOf tests the array's declared component type, not its elements, so an
                // Array<Any> that holds only strings matches no branch and throws.
                value.isArrayOf<Parcelable>() -> {
                    @Suppress("UNCHECKED_CAST")
                    putParcelableArray(param.first, value as Array<Parcelable>)
                }
                value.isArrayOf<CharSequence>() -> {
                    @Suppress("UNCHECKED_CAST")
                    putCharSequenceArray(param.first, value as Array<CharSequence>)
                }
                value.isArrayOf<String>() -> {
                    @Suppress("UNCHECKED_CAST")
                    putStringArray(param.first, value as Array<String>)
                }
                else -> throw Exception("Unsupported bundle component (${value.javaClass})")
            }
            is ShortArray -> putShortArray(param.first, value)
            is Bundle -> putBundle(param.first, value)
            else -> throw Exception("Unsupported bundle component (${value.javaClass})")
        }
    }
}
/**
 * Yields null for a null bundle, a missing key or a value that is not a T.
 */
inline fun <reified T: Serializable> Bundle?.getTypedSerializable(key: String) = this?.getSerializable(key) as? T

/**
 * Replaces any existing arguments with a new Bundle and returns the same fragment, so calls can be
 * chained.
 */
fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any?>) = this.apply {
    arguments = bundleOf(*params)
}
/**
 * Same behaviour for AndroidX fragments.
 */
fun <T : androidx.fragment.app.Fragment> T.withArguments(vararg params: Pair<String, Any?>) = this.apply {
    arguments = bundleOf(*params)
}
