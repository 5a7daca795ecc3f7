/*
 * Pairs a required data string with a required title.
 */
package com.briverix.theglorioussons.data.model.collection

data class UrlModel(
        var data: String,
        var title: String
)
