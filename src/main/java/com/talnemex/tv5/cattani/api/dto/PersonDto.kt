/*
 * Plain holder for a person's name and role, not a JSON:API resource.
 */
package com.talnemex.tv5.cattani.api.dto

class PersonDto(
    val name: String,
    val role: String
)
