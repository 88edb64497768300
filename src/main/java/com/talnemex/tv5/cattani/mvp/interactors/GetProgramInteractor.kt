/*
 * Loads one program by id and converts the response's data into a Program through CastsHelper.
 */
package com.talnemex.tv5.cattani.mvp.interactors

import com.talnemex.tv5.cattani.api.Api
import com.talnemex.tv5.cattani.data.Program
import com.talnemex.tv5.cattani.utils.CastsHelper

import rx.Single

object GetProgramInteractor {
    fun interact(programId: String): Single<Program> {
        return Api.epgApi.program(programId)
                .map { CastsHelper.createProgramFromDto(it.data) }
    }
}
