/*
 * Inflates search_bar_content into this FrameLayout and exposes its searchEditText and
 * clearSearchIcon through callbacks. Text changes flow through one shared TextWatcher into
 * whichever lambda was registered last. The clear icon empties the field before running its own
 * callback.
 */
package com.briverix.theglorioussons.util.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.briverix.theglorioussons.R

import kotlinx.android.synthetic.main.search_bar_content.view.*

class SearchBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // Only one callback is held; a later registration replaces the earlier one.
    private var onSearchTextChanged: ((String) -> Unit)? = null

    private val searchTextChangedListener: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onSearchTextChanged?.invoke(s.toString())
        }
    }

    init {
        // Must run before any method touches searchEditText or clearSearchIcon, since both come
        // from this inflated layout.
        View.inflate(context, R.layout.search_bar_content, this)
    }

    fun addSearchTextChangedListener(onTextChanged: (String) -> Unit) {
        onSearchTextChanged = onTextChanged
        searchEditText.addTextChangedListener(searchTextChangedListener)
    }

    fun setClearSearchIconVisibility(visibility: Int) {
        clearSearchIcon.visibility = visibility
    }

    fun setClearSearchIconClickListener(onIconClicked: () -> Unit) {
        clearSearchIcon.setOnClickListener {
            // If a text listener is registered, clearing first delivers an empty string to it, and
            // only then does onIconClicked run.
            clearSearchText()
            onIconClicked()
        }
    }

    private fun clearSearchText() {
        searchEditText.text?.clear()
    }
}
