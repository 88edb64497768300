/*
 * Collects view-holder registrations through a builder block that runs once in the constructor.
 * Each registration pairs an item class with a layout, a view type, a full-width flag, an optional
 * recycled-view limit and an optional matcher. The resulting list is fixed and feeds two paths.
 * createAdapter turns every entry into a DiffAdapter.HolderInfo that is bound to a context
 * supplied by the caller. The pool methods size a RecycledViewPool per view type. View types come
 * from registration order, so adapters and pools made by one factory agree on them.
 */
package com.talnemex.difflist

import android.view.View
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

class DiffAdapterFactory<AdapterCreationContext>(
    defaultMaxRecycledViewCount: Int? = null,
    build: Builder<AdapterCreationContext>.() -> Unit
) {
    /**
     * The builder is run and its registry copied here, and the copied list stays fixed for the
     * life of the factory.
     */
    private val holders = Builder<AdapterCreationContext>(defaultMaxRecycledViewCount).also {
        it.build()
    }.typesRegistry.toList()


    /**
     * The pool is built on the first getPersistentRecycledViewPool call and then reused, so every
     * caller of that method shares one pool.
     */
    private val recycledViewPool by lazy { createRecycledViewPool() }


    /**
     * Each call builds fresh HolderInfo objects whose create lambdas capture this context, so
     * adapters made with different contexts hand different values to the same createHolder.
     */
    fun createAdapter(context: AdapterCreationContext): DiffAdapter =
        DiffAdapter(holders.map { it.toHolderInfo(context) })


    /**
     * Returns a new pool on every call, unlike the persistent one. View types registered with a
     * null limit are skipped and keep the pool's own default.
     */
    fun createRecycledViewPool(): RecyclerView.RecycledViewPool =
        RecyclerView.RecycledViewPool().also {
            holders.forEach { holderInfo ->
                holderInfo.maxRecycledViewsCount?.let { count ->
                    it.setMaxRecycledViews(
                        holderInfo.viewType,
                        count
                    )
                }
            }
        }


    fun getPersistentRecycledViewPool(): RecyclerView.RecycledViewPool = recycledViewPool


    /**
     * defaultMaxRecycledViewCount only serves as the default for maxRecycledViewsCount in each
     * register call, and passing null explicitly still overrides it.
     */
    class Builder<AdapterCreationContext>(
        val defaultMaxRecycledViewCount: Int? = null
    ) {
        internal val typesRegistry = ArrayList<RawHolderInfo<AdapterCreationContext, *>>()

        /**
         * The reified T becomes the item class, and the entry is added without a generic field
         * matcher.
         */
        inline fun <reified T> register(
            @LayoutRes layoutRes: Int,
            maxRecycledViewsCount: Int? = defaultMaxRecycledViewCount,
            fullWidth: Boolean = false,
            noinline createHolder: (context: AdapterCreationContext, view: View) -> TypedViewHolder<T>
        ) {
            register(
                T::class.java,
                layoutRes,
                maxRecycledViewsCount,
                fullWidth,
                createHolder
            )
        }


        /**
         * With R = Number, an item whose field holds an Int does not match because its class is
         * Integer. An item whose field is null does not match either, since the compared class is
         * then null.
         */
        inline fun <reified T, reified R> registerGeneric(
            @LayoutRes layoutRes: Int,
            noinline getGenericField: (T) -> Any?,
            maxRecycledViewsCount: Int? = defaultMaxRecycledViewCount,
            fullWidth: Boolean = false,
            noinline createHolder: (context: AdapterCreationContext, view: View) -> TypedViewHolder<out T>
        ) {
            register(
                T::class.java,
                layoutRes,
                maxRecycledViewsCount,
                fullWidth,
                createHolder,
                // matches items whose generic field is exactly of class R
                { getGenericField(it)?.javaClass == R::class.java }
            )
        }


        /**
         * This overload is for callers without reified types and adds an entry with no generic
         * field matcher.
         */
        fun <T> register(
            clazz: Class<T>,
            @LayoutRes layoutRes: Int,
            maxRecycledViewsCount: Int? = defaultMaxRecycledViewCount,
            fullWidth: Boolean = false,
            createHolder: (context: AdapterCreationContext, view: View) -> TypedViewHolder<T>
        ) {
            register(
                clazz,
                layoutRes,
                maxRecycledViewsCount,
                fullWidth,
                createHolder,
                null
            )
        }


        fun <T> register(
            clazz: Class<T>,
            @LayoutRes layoutRes: Int,
            maxRecycledViewsCount: Int? = defaultMaxRecycledViewCount,
            fullWidth: Boolean = false,
            createHolder: (context: AdapterCreationContext, view: View) -> TypedViewHolder<out T>,
            genericFieldMatcher: ((T) -> Boolean)?
        ) {
            // The view type is the registry size before adding, so the first registration gets 0
            // and the second gets 1. Registering the same class twice yields two distinct view
            // types.
            typesRegistry.add(
                RawHolderInfo(
                    createHolder,
                    layoutRes,
                    typesRegistry.size,
                    fullWidth,
                    maxRecycledViewsCount,
                    clazz,
                    genericFieldMatcher
                )
            )
        }
    }


    /**
     * This registration record still lacks the creation context, and toHolderInfo supplies it.
     */
    data class RawHolderInfo<AdapterCreationContext, T>(
        val create: (context: AdapterCreationContext, view: View) -> TypedViewHolder<*>,
        val layoutRes: Int,
        val viewType: Int,
        val fullWidth: Boolean,
        val maxRecycledViewsCount: Int?,
        val itemClass: Class<T>,
        val genericFieldMatcher: ((T) -> Boolean)?
    ) {
        fun toHolderInfo(context: AdapterCreationContext) = DiffAdapter.HolderInfo(
            { view -> create(context, view) },
            layoutRes,
            viewType,
            fullWidth,
            itemClass,
            genericFieldMatcher
        )
    }
}
