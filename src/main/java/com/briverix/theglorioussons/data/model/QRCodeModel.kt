/*
 * Records only whether a QR code has been used; equality compares just that flag.
 */
package com.briverix.theglorioussons.data.model

data class QRCodeModel(
    val used: Boolean
)
