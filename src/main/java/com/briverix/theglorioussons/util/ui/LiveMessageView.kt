/*
 * Renders one live chat line as a single TextView in which the author's name and the message are
 * joined by a space and styled with spans. The setters only store the author, the message and the
 * verified flag in fields, and nothing is shown until createMessage runs, so it must be called
 * after the setters and again after any change. A verified author gets a colored name and a padded
 * bubble background. Otherwise the background and padding are cleared, so a view that was verified
 * before returns to plain text. The author image is handled on its own, through loadImage or
 * setDefaultImage.
 */
package com.briverix.theglorioussons.util.ui

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.convertDpToPixel
import com.briverix.theglorioussons.util.loadImage
import kotlin.math.roundToInt

class LiveMessageView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defResStyle: Int = 0
) : ConstraintLayout(context, attributeSet, defResStyle) {

    private var message = ""
    private var author = ""
    private var isVerified = false

    init {
        View.inflate(context, R.layout.item_live_message_layout, this)
    }

    fun setIsVerifiedAccount(isVerified: Boolean) {
        this.isVerified = isVerified
    }

    /**
     * Sets the author of the message
     */
    fun setAuthor(author: String?) {
        // A null author becomes empty, so the author spans cover the range 0..0 and the line shows
        // only the space and the message.
        this.author = author ?: ""
    }

    /**
     * Sets the content message
     */
    fun setMessage(message: String) {
        this.message = message

    }

    /**
     * Creates the message using the Spannable Strings
     */
    fun createMessage() {

        // The bubble is set first, from the same isVerified flag that later picks the name color.
        setArtistMessageBubbleIfNeeded()

        val authorSpannable: Spannable = SpannableString(author)

        authorSpannable.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(context, R.color.white)
            ), 0, author.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        // The true flag makes 18 density-independent pixels, so the name is drawn larger than the
        // 16dp message text.
        authorSpannable.setSpan(
            AbsoluteSizeSpan(
                18,
                true
            ), 0, author.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // If getFont returns null, no typeface span is added and the name keeps the TextView's own
        // font.
        ResourcesCompat.getFont(context, R.font.roboto_bold)?.let { boldFont ->
            authorSpannable.setSpan(
                TypefaceSpan(boldFont),
                0,
                author.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
        }

        // The name color depends on isVerified: colorPrimary when verified, white otherwise. This
        // span is added after the white one above and covers the same range.
        if (isVerified) {
            authorSpannable.setSpan(
                ForegroundColorSpan(
                    ResourcesCompat.getColor(resources, R.color.colorPrimary, null)
                ), 0, author.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        } else {
            authorSpannable.setSpan(
                ForegroundColorSpan(
                    ResourcesCompat.getColor(resources, R.color.white, null)
                ), 0, author.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }

        val messageSpannable: Spannable = SpannableString(message)

        messageSpannable.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(context, R.color.white)
            ), 0, message.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        messageSpannable.setSpan(
            AbsoluteSizeSpan(
                16,
                true
            ), 0, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The regular font is handled the same way: without a font, the message keeps the
        // TextView's font.
        ResourcesCompat.getFont(context, R.font.roboto)?.let { normalFont ->
            messageSpannable.setSpan(
                TypefaceSpan(normalFont),
                0,
                message.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
        }

        // concat keeps each piece's spans, and the space between the pieces has none. For example,
        // author "Ana" and message "hi" give "Ana hi", with the author spans on 0..3 and the
        // message spans on 4..6.
        findViewById<TextView>(R.id.messageTextView).text =
            TextUtils.concat(authorSpannable, " ", messageSpannable)

    }

    /**
     * Loads the author image
     */
    fun loadImage(image: String) {
        // The profile placeholder drawable is passed to the loadImage extension together with the
        // URL and two flags.
        val imageView = findViewById<ImageView>(R.id.messageImageView)
        imageView.loadImage(
            context,
            image,
            ResourcesCompat.getDrawable(
                resources, R.drawable.ic_profile_placeholder, null
            ),
            true,
            true
        )
    }

    /**
     * Shows the placeholder straight away, without going through the image loader.
     */
    fun setDefaultImage() {
        findViewById<ImageView>(R.id.messageImageView).setImageDrawable(
            ResourcesCompat.getDrawable(
                resources, R.drawable.ic_profile_placeholder, null
            )
        )
    }

    /**
     * Sets the bubble background for the Artist
     */
    private fun setArtistMessageBubbleIfNeeded() {

        // A verified author gets the bubble drawable and 8dp of padding on every side. The dp
        // value is converted by convertDpToPixel and rounded, because setPadding takes whole
        // pixels.
        if (isVerified) {

            findViewById<TextView>(R.id.messageTextView).background =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.bg_artist_live_message,
                    null
                )
            val padding = context.convertDpToPixel(8f)
                .roundToInt()
            findViewById<TextView>(R.id.messageTextView).setPadding(padding, padding, padding, padding)

        } else {
            // Both background and padding are reset, so a bubble left from an earlier verified
            // state does not stay on the text.
            findViewById<TextView>(R.id.messageTextView).background = null
            findViewById<TextView>(R.id.messageTextView).setPadding(0, 0, 0, 0)
        }

    }
}
