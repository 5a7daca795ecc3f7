/*
 * Collects extension functions for the app's Android UI: LiveData observing, keyboard, screen and
 * view helpers, animations, Glide bitmap loading from Firebase Storage or plain references,
 * dialogs, toasts, popup menus and barcode scanning. A group of date helpers converts between the
 * pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z', MM/dd/yyyy strings and DatePicker fields, so the string
 * written by one can be read by another. The functions share no mutable state; each wraps a
 * framework listener or builder and forwards to the caller's lambda. The one private constant
 * feeds only the jump distance curve in jumpThenSmoothScroll.
 */
package com.briverix.theglorioussons.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.MenuRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.GlideApp
import com.briverix.theglorioussons.R
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.storage.FirebaseStorage
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.log
import kotlin.math.pow
import kotlin.reflect.KClass

/**
 * In jumpThenSmoothScroll this value acts as a position distance, not a time: a target this far
 * away is reached by jumping to exactly 40 items short of it and then smooth-scrolling.
 */
private const val LINEAR_SMOOTH_SCROLL_TO_TOP_TIME = 1000

/**
 * Null emissions are dropped, so action only ever sees non-null values and is not told when the
 * data becomes null.
 */
fun <T> LiveData<T>.observeNonNull(lifecycleOwner: LifecycleOwner, action: (t: T) -> Unit) {
    this.observe(lifecycleOwner, Observer {
        if (it != null)
            action(it)
    })
}

/**
 * Returns what InputMethodManager reports about whether the keyboard was hidden; with no focused
 * view the token passed is null.
 */
fun AppCompatActivity.hideKeyboard(): Boolean {
    val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    return imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
}

/**
 * Reads the default display's metrics into a fresh DisplayMetrics and returns the width in pixels.
 */
fun AppCompatActivity.getScreenWidth(): Int {
    val displayMetrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(displayMetrics)
    return displayMetrics.widthPixels
}

/**
 * Analog for [TextWatcher.beforeTextChanged]. Not [TextWatcher.onTextChanged].
 * If you want to use [TextWatcher.afterTextChanged] analog use [addTextChangedListener] and leave
 * [beforeTextChanged] and [onTextChanged] empty!
 * */
fun TextInputEditText.addOnBeforeTextChange(callback: (s: CharSequence?,
                                                       start: Int,
                                                       count: Int,
                                                       after: Int) -> Unit) {
    // Only beforeTextChanged forwards to callback; the other two overrides are empty so no other
    // phase reaches the caller.
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) =
                callback(s, start, count, after)

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

/**
 * By default endValue is the parent's height, which slides this view down by its parent's full
 * height.
 */
fun ViewGroup.animateTranslationY(needToHideParent: Boolean = false,
                                  endValue: Float = (this.parent as View).height.toFloat()) {
    this.animate()
            .translationY(endValue)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    // Sets the final translation explicitly once the animation ends.
                    this@animateTranslationY.translationY = endValue
                    if (needToHideParent) {
                        val parent = this@animateTranslationY.parent as View
                        // The parent is hidden only when the view ended at exactly the parent's
                        // height, so a custom endValue never hides it even with needToHideParent
                        // set.
                        if (endValue == parent.height.toFloat()) {
                            parent.visibility = View.INVISIBLE
                        }
                    }
                }
            })
            .setDuration(DEFAULT_TRANSLATE_ANIMATION_DURATION).start()
}

/**
 * When isFirebaseReference is true, reference is treated as a Firebase Storage path; otherwise it
 * is passed to Glide's load as given.
 */
fun ImageView.loadImage(context: Context, reference: String, placeholder: Drawable?,
                        isFirebaseReference: Boolean = true, isCircleCrop: Boolean = false,
                        onImageReady: (Bitmap) -> Unit = {}) =
        GlideApp
            .with(context)
            .asBitmap()
            .run {
                (if (isFirebaseReference) load(FirebaseStorage.getInstance().getReference(reference))
                else load(reference))
                    .run { if (isCircleCrop) apply(RequestOptions.circleCropTransform()) }
                placeholder(placeholder)
            }
            .listener(object : RequestListener<Bitmap> {
                // Returning false leaves failure handling to Glide.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: com.bumptech.glide.request.target.Target<Bitmap>?,
                                          isFirstResource: Boolean): Boolean = false

                override fun onResourceReady(resource: Bitmap?, model: Any?,
                                             target: com.bumptech.glide.request.target.Target<Bitmap>?,
                                             dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // onImageReady receives the bitmap before Glide puts it into this view;
                    // returning false lets Glide still set it on the target.
                    resource?.let(onImageReady)
                    return false
                }
            })
            .into(this)

fun Context.toast(message: String, length: Int = Toast.LENGTH_SHORT) =
    Toast.makeText(this, message, length).show()

/**
 * Scales dp by densityDpi over the 160 dpi baseline; for example 10 dp on a 480 dpi screen gives
 * 480 / 160 * 10 = 30 pixels.
 */
fun Context.convertDpToPixel(dp: Float) = this.resources.displayMetrics.densityDpi.toFloat()/DisplayMetrics.DENSITY_DEFAULT * dp

fun Context.showSimpleDialog(title: String,
                             message: String,
                             positiveButtonText: String,
                             onPositiveButtonClicked: () -> Unit,
                             onNegativeButtonClicked: () -> Unit = {}): AlertDialog.Builder {
    val builder = AlertDialog.Builder(this)
    builder.setTitle(title)
    builder.setMessage(message)
    // The positive action runs its callback before dismissing, while the negative button, labelled
    // with R.string.cancel, dismisses first and then calls back.
    builder.setPositiveButton(positiveButtonText) { di, _->
        onPositiveButtonClicked()
        di.dismiss()
    }
    builder.setNegativeButton(getString(R.string.cancel)) { di, _ ->
        di.dismiss()
        onNegativeButtonClicked()
    }
    builder.show()
    // The builder is returned after show() has already displayed one dialog; each further show()
    // on it builds another dialog.
    return builder
}

fun String?.getFormattedDate(pattern: String = "MM/dd/yyyy"): String? =
        this?.let {
            // Starts as an empty string, so a ParseException leaves "" as the result while a null
            // receiver returns null.
            var result: String? = ""
            try {
                // The trailing Z is matched as literal text, so the timestamp is read in the
                // device's default time zone; matching input is rewritten with pattern, MM/dd/yyyy
                // by default.
                val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
                val formatter = SimpleDateFormat(pattern, Locale.getDefault())
                result = parser.parse(this)?.let(formatter::format)
            } catch (e: ParseException) {
                null
            }
            result
        }

/**
 * Accepts only text that parses into the Int range, so "2147483648" and null both give false.
 */
fun String?.isInteger() = this?.toIntOrNull() != null
fun String?.isNotNullNorEmpty(): Boolean = this != null && this.isNotEmpty()

/**
 * The extension comes from the content resolver's MIME type for the Uri, not from its path; a null
 * Uri gives null.
 */
fun Uri?.getFileExtension(context: Context?): String? =
        this?.let {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(context?.contentResolver?.getType(it))
        }

/**
 * Returns the Calendar used to set the picker, null for a null input, or Unit when the string does
 * not match MM/dd/yyyy, which is why the type is Any?.
 */
fun DatePicker.updateDoB(dateOfBirth: String?): Any? =
        dateOfBirth?.let {
            try {
                SimpleDateFormat("MM/dd/yyyy", Locale.CANADA)
                        .parse(it)?.let { parsed ->
                            Calendar.getInstance().apply {
                                time = parsed
                                updateDate(get(Calendar.YEAR),
                                        get(Calendar.MONTH),
                                        get(Calendar.DAY_OF_MONTH))
                            }
                        }
            } catch (e: ParseException) {}
        }

/**
 * DatePicker months are zero-based, so one is added; January 5 is returned as "1/5/" followed by
 * the year, without zero padding, which the MM/dd/yyyy parser in updateDoB reads back.
 */
fun DatePicker.getDate(): String {
    Calendar.getInstance().apply { set(year, month + 1, dayOfMonth) }
    return "${month + 1}/$dayOfMonth/$year"
}

/**
 * The default pattern equals the one String.getFormattedDate parses, so its output can be parsed
 * back there.
 */
fun Date?.getFormattedDate(pattern: String = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"): String? =
        this?.let {
            try {
                val formatter = SimpleDateFormat(pattern, Locale.getDefault())
                formatter.format(this)
            } catch (e: ParseException) { "" }
        }

fun Date.getFormattedTimeAndDate(): String? {
    return try {
        val pattern = Calendar.getInstance().run {
            // Dates more than ONE_DAY_MS before now get the full date and time; anything newer,
            // including future dates, shows the time alone.
            if (this.timeInMillis - this@getFormattedTimeAndDate.time > ONE_DAY_MS)
                "dd MMMM yyyy, HH:mm a" else "HH:mm a"
        }
        SimpleDateFormat(pattern, Locale.getDefault()).format(this)
    } catch (e: ParseException) { "" }
}

/**
 * Jumps closer to [position] first and then smoothly scrolls the rest of the way.
 * @param smoothScroller scroller used for the smooth part of the scroll
 * @param position target adapter position
 * @param delay delay before [doAfterScrolled] is called once the smooth scroll has started
 * @param minJumpPosition distance up to which no jump is made;
 * it also controls how far the jump goes for further positions
 * */
fun RecyclerView.jumpThenSmoothScroll(smoothScroller: LinearSmoothScroller,
                                      position: Int,
                                      delay: Long = 0L,
                                      minJumpPosition: Float = 16f,
                                      doAfterScrolled: (() -> Unit)? = null) {
    smoothScroller.targetPosition = position
    // The layout manager must be a LinearLayoutManager or this cast throws.
    val layoutManager = this.layoutManager as LinearLayoutManager
    fun smoothScrollAndDoAfter() {
        layoutManager.startSmoothScroll(smoothScroller)
        doAfterScrolled?.let {
            // doAfterScrolled runs after the next pass of the view's message queue plus delay,
            // with negative delays treated as zero.
            post{
                postDelayed({ it() }, delay.coerceAtLeast(0L))
            }
        }
    }
    val firstPos = layoutManager.findFirstVisibleItemPosition()
    val positionDiff = abs(position - firstPos).toFloat()
    if (positionDiff > minJumpPosition) {
        // The base is chosen so the items left to smooth-scroll equal minJumpPosition at that
        // distance and 40 at a distance of LINEAR_SMOOTH_SCROLL_TO_TOP_TIME; with the default 16,
        // base ≈ 62.5^(1/24) ≈ 1.188.
        val base = (LINEAR_SMOOTH_SCROLL_TO_TOP_TIME / minJumpPosition).pow(1f / (40 - minJumpPosition))
        val shift = log(minJumpPosition, base) - minJumpPosition
        (log(positionDiff, base) - shift).toInt().run {
            // The jump lands on the side of the first visible item: above the target when
            // scrolling down, below it when scrolling up.
            if (position < firstPos) this else -this
        }.run {
            val jumpPosition = position + this
            layoutManager.scrollToPositionWithOffset(jumpPosition, 0)
            Log.d("SCROLL_SPEED", "position == $position; jumpPosition = $jumpPosition; "+
                    "diff between positions == ${position - jumpPosition}")
            smoothScrollAndDoAfter()
        }
    } else {
        smoothScrollAndDoAfter()
    }
}

/**
 * Builds a PopupMenu anchored to this view, inflates menuResId into it and shows it at once.
 */
fun View.showPopupMenu(@MenuRes menuResId: Int, onMenuItemClickListener: PopupMenu.OnMenuItemClickListener) =
        PopupMenu(this.context, this).apply {
            menuInflater.inflate(menuResId, this.menu)
            setOnMenuItemClickListener(onMenuItemClickListener)
        }.show()

fun DecoratedBarcodeView.decodeSingle(barcodeResultCallback: (code: String?) -> Unit) {
    decodeSingle(object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult?) {
            // Only the decoded text is forwarded, or null when the result is null; possible result
            // points are ignored.
            barcodeResultCallback(result?.text)
        }
        override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {}
    })
}

fun <T : Any> Map<String, Any?>.checkIfFieldsExist(fields: Map<String, KClass<T>>,
                                             canBeNull: Boolean = false): Boolean {
    fields.forEach { (key, kClass) ->
        val value = this@checkIfFieldsExist[key]
        if (canBeNull && value == null)
            // Returns only from this lambda, so a null value accepted by canBeNull skips just this
            // field and checking goes on.
            return@forEach
        // The value's runtime class must equal kClass exactly; a missing key or a null value
        // (unless canBeNull) or a subclass fails. An empty fields map gives true.
        if (value == null || kClass != value::class)
            return false
    }
    // Reached only when every listed field passed its check.
    return true
}
