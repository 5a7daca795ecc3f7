/*
 * Profile validation errors; implementing GenericError lets these constants be passed wherever a
 * GenericError is accepted.
 */
package com.briverix.theglorioussons.data.model

import com.briverix.theglorioussons.data.GenericError

/**
 * Possible profile errors
 */
enum class ProfileInvalidDataField : GenericError {
    INVALID_NAME,
    INVALID_EMAIL,
    INVALID_USERNAME,
    INVALID_EMPTY_USERNAME,
    INVALID_PASSWORD
}
