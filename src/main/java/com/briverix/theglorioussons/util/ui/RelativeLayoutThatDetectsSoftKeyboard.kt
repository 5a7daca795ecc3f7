/*
 * Reports whether the soft keyboard is shown, on every measure pass. It compares the height
 * offered to the layout with the screen height minus the top of the visible display frame. When
 * more than 200 pixels are missing, it calls the listener with true. Nothing is reported until
 * setSoftKeyboardListener has been called.
 */
package com.briverix.theglorioussons.util.ui

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

class RelativeLayoutThatDetectsSoftKeyboard @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttribute: Int = 0

) : RelativeLayout(context, attributeSet, defStyleAttribute) {

    private var softKeyboardListener: SoftKeyboardListener? = null

    interface SoftKeyboardListener {
        fun onSoftKeyboardShown(isVisible: Boolean)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specHeight = MeasureSpec.getSize(heightMeasureSpec)
        val visibleDisplayFrame = Rect()
        // If the context is not an AppCompatActivity, the Rect and Point stay at zero. The
        // difference then comes out negative, and the listener gets false.
        val appCompatActivity = context as? AppCompatActivity
        appCompatActivity?.window?.decorView?.getWindowVisibleDisplayFrame(visibleDisplayFrame)

        val statusBarHeight = visibleDisplayFrame.top
        val screenSizePoint = Point()
        appCompatActivity?.windowManager?.defaultDisplay?.getSize(screenSizePoint)
        val screenHeight = screenSizePoint.y
        // For example, with a screen of 2000, a frame top of 80 and a spec of 1200, the difference
        // is 720 and the result is true. A spec of 1900 gives 20 and the result is false.
        val heightDifference = screenHeight - statusBarHeight - specHeight

        // This runs on every measure, so the listener can receive the same value many times in a
        // row.
        softKeyboardListener?.onSoftKeyboardShown(heightDifference > 200)

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Sets the listener notified whether the soft keyboard is shown
     */
    fun setSoftKeyboardListener(softKeyboardListener: SoftKeyboardListener) {
        this.softKeyboardListener = softKeyboardListener
    }
}
