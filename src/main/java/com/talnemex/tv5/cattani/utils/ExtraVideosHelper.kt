/*
 * Loads trailer extra videos for episodes, series and movies through the application's
 * extra-videos loader and returns them as a Bundle stream. Other content types get one empty
 * Bundle. The kind-based method reuses that stream and narrows its item list.
 */
package com.talnemex.tv5.cattani.utils

import android.annotation.SuppressLint
import android.os.Bundle

import com.talnemex.baselib.mediacontent.IBase
import com.talnemex.baselib.mediacontent.MultiMedia
import com.talnemex.tv5.cattani.ApplicationCattani
import com.talnemex.tv5.cattani.actions.Loaders
import com.talnemex.tv5.cattani.data.Episode
import com.talnemex.tv5.cattani.data.ExtraVideoData

import kotlin.jvm.JvmStatic

import rx.Observable

@SuppressLint("SwitchIntDef")
object ExtraVideosHelper {

    @JvmStatic
    fun loadExtraVideos(content: MultiMedia): Observable<Bundle> {
        return when (content.describeContents()) {
            IBase.TYPE_EPISODE, IBase.TYPE_SERIES, IBase.TYPE_MOVIE -> {
                val parameters = Bundle().apply {
                    putInt("type", content.describeContents())
                    // Episodes load the extra videos of their series
                    if (content is Episode) {
                        putString("id", content.seriesId)
                        // This overwrites the type set above, so an episode is looked up as its
                        // series, by series id.
                        putInt("type", IBase.TYPE_SERIES)
                    } else {
                        putString("id", content.id)
                    }
                    putString("kind", "trailer")
                }
                ApplicationCattani.getInstance().getBundleFromLoader(Loaders.EXTRA_VIDEOS, parameters)
            }
            else -> Observable.just(Bundle())
        }
    }

    @JvmStatic
    fun loadExtraVideosByKind(content: MultiMedia, kind: String): Observable<Bundle> {
        return loadExtraVideos(content)
                .map { bundle ->
                    bundle.let(::Bundle).apply {
                        bundle.getParcelableArrayList<ExtraVideoData>("items")
                                ?.map { value -> value?.takeIf { it.kind == kind } }
                                ?.filterNotNull()
                                ?.let { data -> putParcelableArrayList("items", ArrayList(data)) }
                    }
                }
    }
}
