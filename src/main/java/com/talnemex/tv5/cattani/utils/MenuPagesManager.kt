/*
 * Builds the app menu from the pages returned by the content API, followed by fixed promo code,
 * FAQ and settings entries. Each successful fetch caches the list and the id of the main page, and
 * registers that page's fragment as the root page. observePages and getPages go through the
 * profile-change interactor. cachedPages and cachedMainPageId return the values from the last
 * fetch.
 */
package com.talnemex.tv5.cattani.utils

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template
import com.talnemex.kotlin.extensions.utils.bundleOf
import com.talnemex.tv5.app.TvApplication
import com.talnemex.tv5.cattani.R
import com.talnemex.tv5.cattani.api.Api
import com.talnemex.tv5.cattani.api.dto.PageDto
import com.talnemex.tv5.cattani.auth.UserAuthProvider
import com.talnemex.tv5.cattani.mvp.interactors.ReloadWhenProfileChangedInteractor
import com.talnemex.tv5.cattani.mvp.items.PageItem
import com.talnemex.tv5.pages.PageManager
import com.talnemex.tv5.pages.PageStackManager
import com.talnemex.utils.Log
import com.talnemex.utils.LogTv

import rx.Observable
import rx.Single

object MenuPagesManager {

    /**
     * These are built once, when the object is first used, with names read from string resources
     * at that time. They have no icon and always follow the API pages.
     */
    private val staticPages = listOf(
            createStaticMenuItem("action_promo_code", R.string.promo_code),
            createStaticMenuItem("action_faq", R.string.faq),
            createStaticMenuItem("action_show_settings", R.string.settings))

    private var cachedMainPageIdInternal: String? = null

    private var cachedPagesInternal: List<PageItem>? = null

    /**
     * Each time the interactor calls its factory, observeMenu builds a fresh cached request. The
     * second lambda returns that request's stream.
     */
    private val reloadPages = ReloadWhenProfileChangedInteractor({ CachedObservableInteractor(observeMenu()) }, { it.interact() })

    private fun createMenu(pages: List<PageDto>): List<PageItem> {
        val dynamicPages = pages.map { page ->
            LogTv.d(this, "page ", page.name, " kind ", page.kind)
            // arguments
            val args = bundleOf(
                    "pageId" to page.id,
                    "title" to page.name)
            when (page.kind) {
                "webview" -> {
                    Log.d(this, "webview url template: ${page.webUrlTemplate}")
                    // The page's URL template gets its access_token placeholder filled with the
                    // current user's token.
                    args.putString("url", createSubscriptionsUrl(page.webUrlTemplate))
                    PageItem.fromDto(page, "menu_page_web_view", args)
                }
                "channels" -> {
                    args.putBoolean("epg_button_needed", true)
                    PageItem.fromDto(page, "single_segment", args)
                }
                else -> PageItem.fromDto(page, when {
                    // Only the first API page is passed with "main_page", and only if its kind is
                    // neither webview nor channels. For example, pages home and films give
                    // main_page and films.
                    page === pages.firstOrNull() -> "main_page"
                    else -> page.kind
                }, args)
            }
        }
        return dynamicPages + staticPages

    }

    private fun createStaticMenuItem(action: String, @StringRes nameRes: Int, @DrawableRes iconRes: Int? = null): PageItem {
        val name = TvApplication.getInstance().getString(nameRes)
        return PageItem(
                id = action,
                name = name,
                kind = action,
                action = action,
                predefinedImageRes = iconRes,
                extras = bundleOf("pageId" to action,
                        "title" to name))
    }

    /**
     * Create subscription Url by adding users access token.
     */
    private fun createSubscriptionsUrl(urlTemplate: String?): String {
        val token = UserAuthProvider.getInstance().getAccessToken()
        return createUrl(urlTemplate, token)
    }

    private fun createTemplate(url: String?): Template {
        // HTML escaping is off, so the token is inserted as it is. Missing variables render as
        // empty text, and a null template yields an empty URL.
        return Mustache
                .compiler()
                .escapeHTML(false)
                .defaultValue("")
                .compile(url ?: "")
    }

    private fun createUrl(url: String?, accessToken: String): String {
        return createTemplate(url)
                .execute(hashMapOf("access_token" to accessToken))
    }

    private fun registerRootPage(id: String, fragmentClass: Class<out Fragment>) {
        PageStackManager.getInstance().setStackLevel(id, 0)
        PageManager.getInstance().registerPage(id, "main", fragmentClass)
    }

    fun updateRootPage(page: PageItem) {
        // The fragment class registered for the page's kind is registered again under the fixed id
        // main_page, at stack level 0.
        val fragmentClass = PageManager.getInstance().getPage(page.kind).fragment
        registerRootPage("main_page", fragmentClass)
    }

    fun observeMenu(): Observable<List<PageItem>> {
        return Api.contentApi
                .pages()
                .map { createMenu(it.data) }
                .doOnSuccess { pages: List<PageItem> ->
                    cachedPagesInternal = pages
                    // If no item has the action main_page, the root page is left as it was and the
                    // cached main id becomes null.
                    pages.find { it.action == "main_page" }.also {
                        if (it != null) updateRootPage(it)
                    }.also { cachedMainPageIdInternal = it?.id }
                }
                .cache()
                .toObservable()
    }

    fun getPages(): Single<List<PageItem>> =
            observePages().first().toSingle()

    val cachedPages: List<PageItem>?
        get() = cachedPagesInternal

    val cachedMainPageId: String?
        get() = cachedMainPageIdInternal

    fun observePages(): Observable<List<PageItem>> = reloadPages.interact()

    class CachedObservableInteractor<TResult>(val observable: Observable<TResult>) {
        fun interact(): Observable<TResult> {
            return observable
        }
    }
}
