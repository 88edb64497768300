/*
 * Reads and writes Android system properties by reflection on the hidden
 * android.os.SystemProperties class, which is looked up once when the object initializes. Both
 * operators log and swallow any exception. get then returns the default, and set does nothing when
 * the class was not found.
 */
package com.talnemex.libdeviceutils

import com.talnemex.utils.Log
import java.lang.reflect.Method

object SystemProperties {
    private val systemPropertiesClass: Class<*>?

    init {
        systemPropertiesClass = getSystemPropertiesClass()
    }

    @JvmStatic
    operator fun get(key: String, def: String): String {
        try {
            val get: Method? = systemPropertiesClass?.getMethod("get", String::class.java, String::class.java)
            // If the class is missing, get is null, and casting null to String throws, so def is
            // returned through the catch.
            return get?.invoke(null, key, def) as String
        } catch (e: Exception) {
            Log.e(SystemProperties, e)
        }

        return def
    }

    private fun getSystemPropertiesClass(): Class<*>? {
        var result: Class<*>? = null
        try {
            result = Class.forName("android.os.SystemProperties")
        } catch (ignored: ClassNotFoundException) {
        }

        return result
    }

    @JvmStatic
    operator fun set(key: String, value: String) {
        try {
            systemPropertiesClass?.let {

                val set = systemPropertiesClass.getMethod("set", String::class.java, String::class.java)
                set?.invoke(null, key, value)
            }
        } catch (e: Exception) {
            Log.e(SystemProperties, e)
        }

    }
}
