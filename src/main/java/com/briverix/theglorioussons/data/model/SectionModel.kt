/*
 * Carries a section's id and name together as one immutable value.
 */
package com.briverix.theglorioussons.data.model

data class SectionModel(
    val id: String,
    val name: String
)
