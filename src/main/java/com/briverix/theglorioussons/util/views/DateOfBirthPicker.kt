/*
 * A DatePicker that wraps the given context in R.style.DatePickerStyle before construction, so
 * that style's theme attributes apply to the picker.
 */
package com.briverix.theglorioussons.util.views

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.widget.DatePicker

import com.briverix.theglorioussons.R

class DateOfBirthPicker @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : DatePicker(ContextThemeWrapper(context, R.style.DatePickerStyle), attrs)
