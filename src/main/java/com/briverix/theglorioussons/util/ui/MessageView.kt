package com.briverix.theglorioussons.util.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.res.ResourcesCompat

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.loadImage

/**
 * Chat bubble. It is laid out either as the user's own message on the right, or as another
 * person's message on the left with author and avatar.
 */
class MessageView @JvmOverloads constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defResStyle: Int = 0
) : ConstraintLayout(context, attributeSet, defResStyle) {

    init {
        View.inflate(context, R.layout.item_message_layout, this)
    }

    /**
     * Initialize the layout according to who sends the message,
     * the user itself or by others
     * @param isMyMessageLayout Flag to indicate who sends the message
     */
    fun initLayout(isMyMessageLayout: Boolean = true) {
        // Own message: the guidelines at 20% and 99% keep the bubble within the right-hand 79% of
        // the width.
        if (isMyMessageLayout) {
            findViewById<Guideline>(R.id.rightGuideline).setGuidelinePercent(0.99f)
            findViewById<Guideline>(R.id.leftGuideline).setGuidelinePercent(0.2f)

            findViewById<TextView>(R.id.messageAuthor).visibility = View.GONE
            findViewById<ImageView>(R.id.messageImage).visibility = View.GONE

            // Background and text colour are set in both branches so that calling initLayout again
            // with the other flag leaves no old styling behind.
            findViewById<LinearLayout>(R.id.messageLayout).background =
                    ResourcesCompat.getDrawable(resources, R.drawable.bg_my_message, null)
            findViewById<TextView>(R.id.messageTextView).setTextColor(
                    resources.getColor(
                            R.color.white,
                            null
                    )
            )

            //Change position
            val params = findViewById<LinearLayout>(R.id.messageLayout).layoutParams as LayoutParams
            // Bias 1.0 pushes the bubble to the right end of its constrained space. The params are
            // assigned back so the change takes effect.
            params.horizontalBias = 1.0F
            findViewById<LinearLayout>(R.id.messageLayout).layoutParams = params
        } else {
            // Other person's message: the guidelines at 1% and 80% keep the bubble on the left.
            findViewById<Guideline>(R.id.rightGuideline).setGuidelinePercent(0.80f)
            findViewById<Guideline>(R.id.leftGuideline).setGuidelinePercent(0.01f)

            // The author label is shown only if it already holds non-blank text. Otherwise its
            // visibility stays as it was.
            if (!findViewById<TextView>(R.id.messageAuthor).text.isNullOrBlank()) {
                findViewById<TextView>(R.id.messageAuthor).visibility = View.VISIBLE
            }
            findViewById<ImageView>(R.id.messageImage).visibility = View.VISIBLE

            findViewById<LinearLayout>(R.id.messageLayout).background =
                    ResourcesCompat.getDrawable(resources, R.drawable.bg_others_message, null)
            findViewById<TextView>(R.id.messageTextView).setTextColor(
                    resources.getColor(
                            R.color.black,
                            null
                    )
            )

            //Change position
            val params = findViewById<LinearLayout>(R.id.messageLayout).layoutParams as LayoutParams
            params.horizontalBias = 0.0F
            findViewById<LinearLayout>(R.id.messageLayout).layoutParams = params
        }
    }

    /**
     * Sets the Text message to be presented on the view
     * @param message The message to be shown
     */
    fun setMessage(message: String) {
        findViewById<TextView>(R.id.messageTextView).text = message
    }

    /**
     * Sets the date with which the message was sent
     * @param date Date in string format
     */
    fun setDate(date: String) {
        findViewById<TextView>(R.id.dateTextView).text = date
    }

    /**
     * Loads the Author image
     * @param image Image to be loaded
     */
    fun loadImage(image: String) {
        val imageView = findViewById<ImageView>(R.id.messageImage)
        imageView.loadImage(
                context,
                image,
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_profile_placeholder,
                    null
                ),
                true,
                true
        )
    }

    /**
     * Sets the author name
     * @param author Author name
     */
    fun setAuthor(author: String) {
        // This always makes the name visible, so calling it after initLayout(true) shows an author
        // on an own message.
        findViewById<TextView>(R.id.messageAuthor).text = author
        findViewById<TextView>(R.id.messageAuthor).visibility = View.VISIBLE
    }
}
