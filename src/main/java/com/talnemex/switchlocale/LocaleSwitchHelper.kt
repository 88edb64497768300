/*
 * Resolves which locale the app should run in and applies it to a Context.
 * wrapContextWithLocaleIfNeeded asks getLocaleToOverride for a locale, then hands it to
 * changeLocale. The chosen locale is one of three, in order: a language the user saved in shared
 * preferences, the device language mapped through the replace arrays, or default_locale. A
 * candidate is used only if it passes the acceptable_locales check, and default_locale also counts
 * as acceptable. saveUserLanguage writes the preference that the next wrap call reads.
 */
package com.talnemex.switchlocale

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.text.TextUtils
import java.util.Locale

object LocaleSwitchHelper {

    /**
     * Captured once, when the object is first used, so later Locale.setDefault calls here never
     * change the base language.
     */
    private val initialLanguage = Locale.getDefault().language

    private fun buildLanguagesReplaceMap(context: Context): Map<String, String> {
        val langArrFrom = context.resources.getStringArray(R.array.replace_language_from)
        val langArrTo = context.resources.getStringArray(R.array.replace_language_to)

        // Pairs the two arrays by index; extra entries in the longer array are dropped, and for a
        // repeated key the last pair wins.
        return langArrFrom.zip(langArrTo).toMap()
    }

    private fun changeLocale(context: Context, locale: Locale): Context {
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = resources.configuration
        configuration.locale = locale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale)
        }
        // This also mutates the passed context's resources, so the original context switches
        // locale as well.
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context.createConfigurationContext(configuration)
        } else {
            context
        }
    }

    private fun getLocaleToOverride(context: Context, currentStoredLanguage: String): Locale {
        val defaultLocale = context.getString(R.string.default_locale)
        val acceptableLocales = context.resources.getStringArray(R.array.acceptable_locales).run {
            if (defaultLocale.isNullOrEmpty()) {
                toList()
            } else {
                this.toList() + defaultLocale
            }
        }

        // A language chosen by the user takes precedence
        val preferencesKey = context.resources.getString(R.string.switch_language)
        getPreferenceString(context, preferencesKey, "").let {
            if (it.isNotEmpty() && isAccepted(it, acceptableLocales)) {
                return Locale(it)
            }
        }

        // If index i of replace_language_from holds the stored language, it becomes index i of
        // replace_language_to; a language that is not listed passes through unchanged.
        val languagesReplaceMap = mutableMapOf<String, String>().apply { putAll(buildLanguagesReplaceMap(context)) }
        val languageToOverride = if (languagesReplaceMap.isNotEmpty()) {
            languagesReplaceMap[currentStoredLanguage] ?: currentStoredLanguage
        } else {
            currentStoredLanguage
        }

        if (isAccepted(languageToOverride, acceptableLocales)) {
            return Locale(languageToOverride)
        }

        return Locale(defaultLocale.takeUnless { it.isNullOrEmpty() })
    }

    /**
     * A non-string value under the key makes getString throw, and that case falls back to
     * defValue.
     */
    private fun getPreferenceString(context: Context, key: String, defValue: String): String = try {
        getSharedPreferences(context).getString(key, defValue)
    } catch (ignore: ClassCastException) {
        defValue
    }

    /**
     * Uses the same file name as the default preferences of PreferenceManager.
     */
    private fun getSharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    private fun isAccepted(currentLanguage: String, acceptableLocales: List<String>): Boolean {
        // Without any restriction every language is accepted
        if (acceptableLocales.isEmpty()) {
            return true
        }

        // This is a substring match, so "en" is accepted when the list holds "en_US". An empty
        // string would match everything, which the caller guards against.
        return acceptableLocales.any { it.contains(currentLanguage) }
    }

    @JvmStatic
    fun saveUserLanguage(value: String, context: Context) {
        setPreferenceString(context.getString(R.string.switch_language), value, context)
    }

    private fun setPreferenceString(key: String, value: String, context: Context) {
        // An empty key or value is ignored. commit writes synchronously, so a wrap call right
        // after it sees the new language.
        if (key.isNotEmpty() && !TextUtils.isEmpty(value)) {
            getSharedPreferences(context).edit().putString(key, value).commit()
        }
    }

    @JvmStatic
    fun wrapContextWithLocaleIfNeeded(context: Context): Context {
        // Besides returning a localized context, this changes the process-wide default locale.
        val overrideLocale = getLocaleToOverride(context, initialLanguage)
        return changeLocale(context, overrideLocale)
    }

    fun getAcceptableLocales(context: Context): List<String>? {
        val acceptableLocales = context.resources.getStringArray(R.array.acceptable_locales)?.toList()
        // Returns null instead of an empty list. Unlike getLocaleToOverride, it leaves out
        // default_locale.
        return if (acceptableLocales?.isEmpty() == false) acceptableLocales else null
    }

    fun hasAcceptableLocales(context: Context) = getAcceptableLocales(context) != null
}
