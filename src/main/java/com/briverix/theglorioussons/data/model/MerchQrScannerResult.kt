/*
 * The three outcomes of a scan: success, already validated, or failure.
 */
package com.briverix.theglorioussons.data.model

enum class MerchQrScannerResult {
    SUCCESS, ALREADY_VALIDATED, FAILURE
}
