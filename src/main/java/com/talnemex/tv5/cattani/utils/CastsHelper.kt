/*
 * Loads a program together with its upcoming events and converts API DTOs into the app's Event and
 * Program models. loadProgramWithEvents chains two interactor calls, feeding the loaded program's
 * id into the events request, and packs both results into a Bundle delivered on the Android main
 * thread.
 */
package com.talnemex.tv5.cattani.utils

import android.os.Bundle

import com.talnemex.baselib.parcelables.ParcelableCollection
import com.talnemex.libcommonutils.time.DateFormatHelper
import com.talnemex.tv5.cattani.api.dto.EventDto
import com.talnemex.tv5.cattani.api.dto.ProgramDto
import com.talnemex.tv5.cattani.data.Country
import com.talnemex.tv5.cattani.data.Images
import com.talnemex.tv5.cattani.data.Program
import com.talnemex.tv5.cattani.mvp.interactors.GetEventsForProgramInteractor
import com.talnemex.tv5.cattani.mvp.interactors.GetProgramInteractor
import com.talnemex.tv5.data.EpgImage
import com.talnemex.tv5.data.Event
import com.talnemex.tv5.data.Person
import com.talnemex.tv5.utils.DateUtils

import java.util.ArrayList
import java.util.Date

import rx.Single
import rx.android.schedulers.AndroidSchedulers

object CastsHelper {

    /**
     * Length in days of the event search window.
     */
    private const val SIMILAR_EVENTS_DATE_INTERVAL = 7

    private const val EVENTS_DEFAULT_LIMIT = 20

    @JvmStatic
    fun loadProgramWithEvents(programId: String): Single<Bundle> {
        return GetProgramInteractor.interact(programId)
                .flatMap { program ->
                    val since = Date(DateUtils.getCurrentHour(System.currentTimeMillis()))
                    val till = DateUtils.addDaysToDate(since, SIMILAR_EVENTS_DATE_INTERVAL)

                    GetEventsForProgramInteractor.interact(program.id, DateFormatHelper.formatDateString(since), DateFormatHelper.formatDateString(till)).map { events ->
                        val bundle = Bundle()
                        bundle.putParcelable("program", program)
                        bundle.putParcelable("events", ParcelableCollection(events))
                        bundle
                    }
                }.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Keeps only the channel and program ids from the nested DTOs and turns each image into an
     * EpgImage with its url and size.
     */
    fun createEventFromDto(event: EventDto): Event {
        return Event(
                event.id,
                event.channel.id,
                event.program.id,
                event.title,
                event.subtitle,
                event.description,
                ArrayList(event.images.map { EpgImage(it.url, it.width, it.height) }),
                event.start,
                event.end)
    }

    fun createProgramFromDto(program: ProgramDto): Program {
        val countries = program.productionCountries.map { Country(it.name) }

        // A role string is split on commas, giving one Person per role: "actor,director" yields
        // two entries with the same name, spaces around commas are kept, and an empty role still
        // yields one Person.
        val persons = program.persons
                .flatMap { person ->
                    val roles = person.role.split(",")
                    roles.map { role -> Person(person.name, role) }
                }

        return Program(
                program.id,
                program.type,
                ArrayList(countries),
                0,
                program.ageRestriction,
                Images.fromDto(program.images),
                ArrayList(persons)
        )
    }
}
