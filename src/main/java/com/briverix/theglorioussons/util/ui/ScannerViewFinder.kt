/*
 * Draws the barcode scanner's viewfinder on top of the ViewfinderView base class. It dims
 * everything outside the framing rectangle. Inside the rectangle it shows the captured result
 * bitmap, or, while scanning, a white 4dp outline. The base class's possible result points are
 * cleared, never drawn. While scanning, each draw schedules a delayed redraw of the frame area, so
 * onDraw keeps repeating.
 */
package com.briverix.theglorioussons.util.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.convertDpToPixel
import com.journeyapps.barcodescanner.ViewfinderView

class ScannerViewFinder(context: Context, attrs: AttributeSet) : ViewfinderView(context, attrs) {

    /**
     * A separate paint keeps the outline's style and width from changing the inherited paint used
     * for the mask.
     */
    private val strokePaint: Paint

    init {
        strokePaint = Paint().apply {
            style = Paint.Style.STROKE
            color = context.getColor(R.color.white)
            strokeWidth = context.convertDpToPixel(4f)
        }
    }

    override fun onDraw(canvas: Canvas) {

        // refreshSizes updates framingRect and previewSize before the null check below.
        refreshSizes()

        // Nothing is drawn until the framing rectangle and the preview size exist.
        if (framingRect == null || previewSize == null)
            return

        val frame = framingRect

        //Draw the mask around the framing rectangle
        paint.color = if (resultBitmap != null) resultColor else maskColor

        // The mask is built from four strips: above, left, right and below the frame. The +1
        // offsets keep the frame's own edges clear. For example, with left 100, right 300, top 200
        // and bottom 400, the right strip starts at x 301 and the bottom strip starts at y 401.
        canvas.drawRect(0f, 0f, width.toFloat(), frame.top.toFloat(), paint)
        canvas.drawRect(
            0f,
            frame.top.toFloat(),
            frame.left.toFloat(),
            (frame.bottom + 1).toFloat(),
            paint
        )
        canvas.drawRect(
            (frame.right + 1).toFloat(),
            frame.top.toFloat(),
            width.toFloat(),
            (frame.bottom + 1).toFloat(),
            paint
        )
        canvas.drawRect(0f, (frame.bottom + 1).toFloat(), width.toFloat(), height.toFloat(), paint)

        if (resultBitmap != null) {
            paint.alpha = CURRENT_POINT_OPACITY
            canvas.drawBitmap(resultBitmap, null, frame, paint)
        } else {

            // Points collected by the base class are dropped each frame, so they do not pile up
            // while they are not drawn.
            if (!lastPossibleResultPoints.isEmpty()) {
                lastPossibleResultPoints.clear()
            }

            if (possibleResultPoints.isNotEmpty()) {
                possibleResultPoints.clear()
            }

            canvas.drawRect(
                frame.left.toFloat(),
                frame.top.toFloat(),
                frame.right.toFloat(),
                frame.bottom.toFloat(),
                strokePaint
            )

            //Redraw the area around the frame after a delay
            postInvalidateDelayed(
                ANIMATION_DELAY, frame.left - POINT_SIZE, frame.top - POINT_SIZE,
                frame.right + POINT_SIZE, frame.bottom + POINT_SIZE
            )

        }
    }

}
