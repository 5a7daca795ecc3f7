package com.briverix.theglorioussons.data.model

/**
 * Different fields in profile
 */
enum class ProfileDataField {
    /**
     * Reordering these constants changes their ordinal values and values() order.
     */
    PHOTO, NAME, USERNAME, EMAIL, STREET, CITY, POSTAL_CODE, COUNTRY, DATE_OF_BIRTH, QR_CODE
}
