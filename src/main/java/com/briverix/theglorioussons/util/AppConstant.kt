/*
 * Shared constants: date and time format patterns, delimiters, media type codes, an animation
 * duration and the length of one day.
 */
package com.briverix.theglorioussons.util

const val EMPTY_STRING = ""
const val DEFAULT_DATE_FORMAT_PATTERN = "MM/dd/yyyy"
const val TIME_AND_DATE_FORMAT_PATTERN = "dd MMMM yyyy, HH:mm a"
const val TIME_FORMAT_PATTERN = "HH:mm a"
const val FIREBASE_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
const val PLAYLIST_DATE_FORMAT_PATTERN = "EEEE, MM/dd/yyyy - HH:mm"

const val DASH_DELIMITER = "-"
const val DOTS_DELIMITER = ":"

const val PHOTO_TYPE = "2"
const val VIDEO_TYPE = "3"
const val AUDIO_TYPE = "4"
const val URL_TYPE = "5"

const val DEFAULT_TRANSLATE_ANIMATION_DURATION = 300L

/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms, typed as Int rather than Long.
 */
const val ONE_DAY_MS = 86_400_000
