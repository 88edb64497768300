/*
 * Registers URI patterns as slash-separated path templates, where a section wrapped in braces
 * captures that segment by name, and binds each pattern to an action that receives a router and a
 * Bundle of arguments. launch turns the URI's authority and path into sections and picks the first
 * registered link that matches them. A link matches when its section count and literal text match
 * and its required query parameters are present or equal to fixed values. It then builds the
 * Bundle from the link's page args, the captured sections, every query parameter and any nested
 * extras. When nothing matches, the default action runs with an empty Bundle.
 */
package com.talnemex.deeplink

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.talnemex.utils.LogTv

open class DeeplinkBase<Router> {
    /**
     * Searched in insertion order, so an earlier registration wins when several links match.
     */
    private val links = ArrayList<Link<Router>>()
    private var defaultAction: ((router: Router, args: Bundle) -> Unit)? = null
    private var launchListener: LaunchListener? = null

    fun addPage(link: String, action: (router: Router, args: Bundle) -> Unit, vararg requiredArgs: String): DeeplinkBase<Router> {
        return addPage(link, null, action, *requiredArgs)
    }

    /**
     * Each plain required name is paired with null, meaning the parameter only has to be non-empty
     * rather than equal a fixed value.
     */
    fun addPage(link: String, args: Bundle?, action: (router: Router, args: Bundle) -> Unit, vararg requiredArgs: String): DeeplinkBase<Router> = addPage(link, args, action, requiredArgs.map { it to null })

    fun addPage(link: String, action: (router: Router, args: Bundle) -> Unit, requiredArgsWithValues: List<Pair<String, String?>>): DeeplinkBase<Router> {
        return addPage(link, null, action, requiredArgsWithValues)
    }

    fun addPage(link: String, args: Bundle?, action: (router: Router, args: Bundle) -> Unit, requiredArgsWithValues: List<Pair<String, String?>>): DeeplinkBase<Router> {
        // Trailing empty segments are dropped, so "movie/{id}/" and "movie/{id}" both give a
        // literal "movie" and a named "id".
        val pathSections = link.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
        val parsedPathSections = ArrayList<PathSection>(pathSections.size)
        for (i in pathSections.indices) {
            val currentPathSection = pathSections[i]

            parsedPathSections.add(createPathSection(currentPathSection))
        }
        addLinkInternal(parsedPathSections, args, requiredArgsWithValues, action)

        return this
    }

    fun setDefaultAction(action: (router: Router, args: Bundle) -> Unit): DeeplinkBase<Router> {
        this.defaultAction = action
        return this
    }

    fun setLaunchListener(listener: LaunchListener) {
        this.launchListener = listener
    }

    fun launch(uri: Uri?, router: Router) = launch(uri, null, router)

    fun launch(uri: Uri?, extras: Bundle?, router: Router) {
        LogTv.d(this, "Deeplink: ", uri)
        val pathSections = getSectionFromUri(uri)
        val appropriateLink = getAppropriateLink(uri, pathSections)

        // Stays empty when the uri is null or no link matched, so the default action then gets no
        // arguments.
        var args = Bundle()
        if (uri != null && appropriateLink != null) {
            args = buildArgsForUri(uri, appropriateLink, pathSections)

            // Extras passed along with the link are stored under INTENT_EXTRAS.
            args.putAll(extras?.getBundle(INTENT_EXTRAS) ?: Bundle())
        }

        val action = appropriateLink?.action ?: this.defaultAction
        if (action != null) {
            // The listener fires only when an action is about to run, and before it runs.
            launchListener?.onLaunch(uri?.toString())
            action(router, args)
        }
    }

    private fun addLinkInternal(pathSections: List<PathSection>, args: Bundle?, requiredArgs: List<Pair<String, String?>>, action: (router: Router, args: Bundle) -> Unit) {
        links.add(Link(pathSections, args, requiredArgs, action))
    }

    private fun createPathSection(sectionText: String): PathSection {
        if (isNamedPathSection(sectionText)) {
            // Strips the braces, so "{id}" becomes the name "id".
            return PathSection(sectionText.substring(1, sectionText.length - 1), true)
        } else {
            return PathSection(sectionText, false)
        }
    }

    private fun isNamedPathSection(sectionText: String): Boolean = sectionText.startsWith("{") && sectionText.endsWith("}")

    private fun getAppropriateLink(uri: Uri?, pathSections: Array<String>): Link<Router>? {
        return uri?.let { links.firstOrNull { isValidPath(it, pathSections) && hasAllRequiredArgs(it, uri) } }
    }

    private fun getSectionFromUri(uri: Uri?): Array<String> {
        // The authority is joined with the path, so it becomes the first section
        var uri = (uri?.let { it.authority + it.path }).orEmpty()
        // A lone "/" is kept here but splits into no sections below.
        if (uri.length > 1 && uri.startsWith("/")) {
            uri = uri.substring(1)
        }
        return if (uri.isEmpty()) {
            emptyArray()
        } else {
            uri.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
        }
    }

    private fun buildArgsForUri(uri: Uri, link: Link<Router>, pathSections: Array<String>): Bundle {
        val result = if (link.pageArgs == null) Bundle() else Bundle(link.pageArgs)

        // Indexing link.pathSections by the URI's indices relies on isValidPath having required
        // equal counts.
        for (i in pathSections.indices) {
            val section = link.pathSections[i]
            if (section.isNamedSection) {
                result.putString(section.text, pathSections[i])
            }
        }

        // Query values are written after path captures, so a parameter with a captured section's
        // name overwrites it.
        getQueryParameterNamesCompat(uri).forEach { key ->
            parseQueryparam(key, uri, result)
        }

        return result
    }

    /**
     * Splits the encoded query by hand; each key runs from start to the first '=' or '&'. Example:
     * "a=1&b&c=2" yields a, b and c, and repeated keys collapse in the set.
     */
    private fun getQueryParameterNamesCompat(uri: Uri): Set<String> {
        val query = uri.encodedQuery.orEmpty()
        if (TextUtils.isEmpty(query)) return emptySet()
        val keys = mutableSetOf<String>()
        var start = 0
        do {
            var next = query.indexOf('&', start)
            // Setting next to the length moves start past the end, which ends the loop.
            val end = if (next == -1) query.length.also { next = it } else next

            val separator = query.indexOf('=', start)
            val keyLength = if (separator > end || separator == -1) end else separator

            keys.add(Uri.decode(query.substring(start, keyLength)))

            start = next + 1
        } while (start < query.length)
        return keys
    }

    private fun parseQueryparam(key: String, uri: Uri, args: Bundle) {
        try {
            // "autoplay" is stored as the Boolean "force_start": "true" in any case gives true,
            // and any other value or a missing one gives false. If this throws, the raw string is
            // stored under the key instead.
            if (TextUtils.equals("autoplay", key)) {
                args.putBoolean("force_start", uri.getQueryParameter(key).toBoolean())
                return
            }
        } catch (e: Exception) {
            LogTv.e(this, e)
        }
        args.putString(key, uri.getQueryParameter(key))
    }

    private fun isValidPath(link: Link<Router>, pathSections: Array<String>): Boolean {
        // Named sections accept any text, while literal ones must match exactly and
        // case-sensitively.
        if (link.pathSections.size != pathSections.size) return false

        for (i in pathSections.indices) {
            val generatorSection = link.pathSections[i]
            if (!generatorSection.isNamedSection && !TextUtils.equals(generatorSection.text, pathSections[i])) {
                return false
            }
        }

        return true
    }

    private fun hasAllRequiredArgs(link: Link<Router>, uri: Uri): Boolean {
        for ((key, value) in link.requiredArgsValues) {
            val queryParameterValue = uri.getQueryParameter(key)
            // A null expected value needs the parameter present and non-empty; otherwise it must
            // equal the value exactly, and a missing parameter fails.
            if (value == null) {
                if (TextUtils.isEmpty(queryParameterValue)) {
                    return false
                }
            } else {
                if (!TextUtils.equals(value, queryParameterValue)) {
                    return false
                }
            }
        }

        return true
    }

    private class PathSection(val text: String, val isNamedSection: Boolean)

    private class Link<Router>(
            val pathSections: List<PathSection>,
            val pageArgs: Bundle?,
            val requiredArgsValues: List<Pair<String, String?>>,
            val action: (router: Router, args: Bundle) -> Unit
    )

    interface LaunchListener {
        fun onLaunch(url: String?)
    }

    companion object {
        /**
         * Key under which launch looks for a nested Bundle whose entries are merged into the
         * arguments.
         */
        const val INTENT_EXTRAS = "intent_extras"
    }
}
