/*
 * A FrameLayout media player panel that slides up from the bottom edge, can be dragged down or
 * collapsed into a strip of mini top controls, and can switch between a portrait layout and a
 * fullscreen layout by rewriting ConstraintLayout constraints. The host registers callbacks for
 * collapse, close, orientation change and keyboard dismissal, and pushes playback state in through
 * setters. Most of that state is mirrored onto both the main controls and the copies inside
 * mediaPlayerTopControlsLayout. Live-event mode overlays the controls on the video, pins both seek
 * bars and auto-hides the controls with a Handler timer; fullscreen mode uses the same timer.
 * Several setters read isLiveEvent when called, so setIsLiveEvent should come before them.
 */
package com.briverix.theglorioussons.ui.main.mediaplayer

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.R
import com.bumptech.glide.Glide

class MediaPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
  FrameLayout(context, attrs) {

  companion object {
    /**
     * Delay in milliseconds between the last interaction and hideControlViews, used by
     * startHideControlsTimer.
     */
    private const val CONTROL_VIEWS_VISIBILITY_DURATION = 3000L
    /**
     * Downward drag distance in raw pixels: releasing beyond it collapses the player, releasing
     * short of it springs back. It also caps the window in which a drag closes the soft keyboard.
     */
    private const val DRAG_THRESHOLD = 600
    /**
     * A downward drag longer than this, and still under DRAG_THRESHOLD, asks the host to close the
     * soft keyboard.
     */
    private const val SOFT_KEYBOARD_DRAG_THRESHOLD = 50
    /**
     * Percentage of the collapse travel after which the cross-fade starts. With height 1000 and
     * collapseBottomThreshold 200 the travel is 800, so the fade begins at translationY 640.
     */
    private const val COLLAPSE_PERCENTAGE_THRESHOLD = 80f
    private const val TRANSLATION_DURATION = 500L
    /**
     * Property name for ObjectAnimator, also used as the key passed to getAnimatedValue in
     * collapseView.
     */
    private const val TRANSLATION_Y_PROPERTY = "translationY"
  }

  /**
   * Set in showView only on a fresh open (no drag offset) and cleared when the close animation
   * starts; collapsing leaves it true.
   */
  var isMediaPlayerOpened = false
  /**
   * Read at call time by the date, progress, seek bar, chat and control-visibility code to pick
   * the live-event branch.
   */
  internal var isLiveEvent = false
  /**
   * Holds the pending auto-hide task; null when no hide is scheduled.
   */
  private var hideControlsTimer: Handler? = null

  private var onViewCollapsed: (() -> Unit)? = null
  private var onViewClosed: (() -> Unit)? = null
  private var onChangeOrientation: ((Boolean) -> Unit)? = null
  private var onCloseSoftKeyboard: (() -> Unit)? = null

  /**
   * Height in pixels left showing when collapsed; the collapsed translationY is height minus this
   * value.
   */
  private var collapseBottomThreshold = 0
  /**
   * Flipped by the fullscreen icon and cleared by resetToPortrait; it blocks drag-to-collapse and
   * turns taps into control toggles.
   */
  private var isInFullScreen = false
  private var isSoftKeyboardVisible = false

  init {
    inflate(context, R.layout.media_player_layout, this)

    // The host is asked to close the keyboard before the close animation runs.
    findViewById<ImageView>(R.id.mediaPlayerCloseImage).setOnClickListener {
      onCloseSoftKeyboard?.invoke()
      closeView()
    }

    findViewById<ImageView>(R.id.mediaPlayerCollapseImage).setOnClickListener {
      // While the keyboard is open the first tap only dismisses it; collapsing needs a later tap
      // after the host reports the keyboard hidden.
      if (isSoftKeyboardVisible) {
        onCloseSoftKeyboard?.invoke()
      } else {
        collapseView()
      }
    }

    findViewById<ImageView>(R.id.mediaPlayerFullScreenIcon).setOnClickListener {
      // Order matters: the orientation constraints are applied first, then the live-event
      // constraints are layered on the result, then the host is told, and finally the timer
      // restarts (it does nothing unless fullscreen or live).
      isInFullScreen = !isInFullScreen
      handleOrientationChange()
      handleLiveEventMediaPlayerControlsIfNeeded()
      onChangeOrientation?.invoke(isInFullScreen)
      startHideControlsTimer()
    }

    setupDragTouchListener()
  }

  /**
   * Because this listener returns true for every event, touches on the video are consumed here in
   * live mode and do not reach this view's own drag listener.
   */
  private fun setSurfaceViewTouchListenerIfNeeded() {
    if (isLiveEvent) {
      // Tapping the video toggles the overlay controls during live events
      findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).setOnTouchListener { _, event ->
        when (event.action) {
          MotionEvent.ACTION_UP -> {
            // Whether controls are showing is read from the background view, which
            // showControlViews leaves VISIBLE only in live mode.
            if (findViewById<View>(R.id.mediaPlayerControlsBackgroundView)?.visibility == VISIBLE) hideControlViews()
            else {
              showControlViews()
              startHideControlsTimer()
            }
          }
        }
        true
      }
    } else {
      // Outside live events the listener is removed so touches on the video fall through to the
      // drag handling.
      findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).setOnTouchListener(null)
    }
  }

  /**
   * Read when animating and dragging, so it should be set before showView or collapseView runs.
   */
  fun setCollapseBottomThreshold(collapseBottomThreshold: Int) {
    this.collapseBottomThreshold = collapseBottomThreshold
  }

  fun setOnViewCollapsedListener(onViewCollapsed: () -> Unit) {
    this.onViewCollapsed = onViewCollapsed
  }

  fun setOnViewClosedListener(onViewClosed: () -> Unit) {
    this.onViewClosed = onViewClosed
  }

  fun setOnChangeOrientationListener(onChangeOrientation: (Boolean) -> Unit) {
    this.onChangeOrientation = onChangeOrientation
  }

  fun setOnCloseSoftKeyboardListener(onCloseSoftKeyboard: () -> Unit) {
    this.onCloseSoftKeyboard = onCloseSoftKeyboard
  }

  /**
   * Changes what the collapse button does and enables the keyboard-closing check during drags.
   */
  fun setIsSoftKeyboardVisible(isSoftKeyboardVisible: Boolean) {
    this.isSoftKeyboardVisible = isSoftKeyboardVisible
  }

  /**
   * Re-anchors the controls, swaps the video touch listener, then shows the controls and starts
   * the 3 s hide countdown. Values pushed through the date, progress or seek bar setters before
   * this call keep the previous mode's display.
   */
  fun setIsLiveEvent(isLiveEvent: Boolean) {
    this.isLiveEvent = isLiveEvent
    handleLiveEventMediaPlayerControlsIfNeeded()
    setSurfaceViewTouchListenerIfNeeded()
    showControlViews()
    startHideControlsTimer()
  }

  /**
   * True only while fullscreen, so the host can tell whether resetToPortrait has anything to undo.
   */
  fun shouldResetToPortrait(): Boolean = isInFullScreen

  /**
   * Same sequence as the fullscreen toggle but without restarting the timer; the portrait branch
   * of handleOrientationChange has already cancelled it.
   */
  fun resetToPortrait() {
    isInFullScreen = false
    handleOrientationChange()
    handleLiveEventMediaPlayerControlsIfNeeded()
    onChangeOrientation?.invoke(false)
  }

  /**
   * The same name feeds the playlist header, the media title and the details title.
   */
  fun setMediaPlayerPlaylistName(name: String) {
    findViewById<TextView>(R.id.mediaPlayerPlaylistNameTextView).text = name
    findViewById<AppCompatTextView>(R.id.mediaPlayerMediaTitleTextView).text = name
    findViewById<TextView>(R.id.mediaPlayerDetailsTitleTextView).text = name
  }

  /**
   * In live mode the date view is hidden and the argument is ignored; otherwise the text is set,
   * and a null date clears it.
   */
  fun setMediaPlayerPlaylistDate(date: String?) {
    if (isLiveEvent) findViewById<TextView>(R.id.mediaPlayerPlaylistDetailsDateTextView).visibility = GONE
    else findViewById<TextView>(R.id.mediaPlayerPlaylistDetailsDateTextView).text = date
  }

  /**
   * Both seek bars report to the same callback, but only user drags on the main bar restart the
   * hide timer. Progress set from code also fires onProgressChanged, with fromUser false.
   */
  fun setSeekBarChangeListener(onSeekChanged: (Int, Boolean) -> Unit) {
    findViewById<SeekBar>(R.id.mediaPlayerSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        onSeekChanged(progress, fromUser)
        if (fromUser) startHideControlsTimer()
      }

      override fun onStartTrackingTouch(seekBar: SeekBar) {}

      override fun onStopTrackingTouch(seekBar: SeekBar) {}
    })

    // Both bars share the id mediaPlayerSeekBar, so the top-controls bar is looked up inside its
    // own container; the plain lookup above returns whichever match the view tree search reaches
    // first.
    findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar)
        .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
          override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            onSeekChanged(progress, fromUser)
          }

          override fun onStartTrackingTouch(seekBar: SeekBar) {}

          override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
  }

  /**
   * One drawable is chosen (pause while playing, play otherwise) and set on both the main button
   * and the top-controls image.
   */
  fun setPlayOrPauseButton(isPlaying: Boolean) {
    val drawable =
      if (isPlaying) ContextCompat.getDrawable(context, R.drawable.ic_pause) else ContextCompat.getDrawable(
          context,
          R.drawable.ic_play
      )
    findViewById<ImageView>(R.id.mediaPlayerPlayButton).setImageDrawable(drawable)
    findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<ImageView>(R.id.mediaPlayerPlayPauseImage)
        .setImageDrawable(drawable)
  }

  fun setMediaPlayerTotalDuration(duration: String) {
    findViewById<TextView>(R.id.mediaPlayerTotalTimeTextView).text = duration
  }

  /**
   * In live mode the total-time view shows the live label, the current time and divider are
   * hidden, and the progress text is ignored. With isReset the total-time view shows the reset
   * text instead of a duration.
   */
  fun setMediaPlayerProgress(progress: String, isReset: Boolean = false) {
    if (isLiveEvent) {
      findViewById<TextView>(R.id.mediaPlayerTotalTimeTextView).text = context.getString(R.string.live)
      findViewById<TextView>(R.id.mediaPlayerCurrentTimeTextView).visibility = GONE
      findViewById<View>(R.id.mediaPlayerTimersDividerView).visibility = GONE
      return
    }

    findViewById<TextView>(R.id.mediaPlayerCurrentTimeTextView).text = progress

    if (isReset) {
      findViewById<TextView>(R.id.mediaPlayerTotalTimeTextView).text = context.getString(R.string.timer_reset_value)
    }
  }

  /**
   * In live mode both bars get max 1; together with progress 1 from setMediaPlayerSeekBarProgress
   * the thumb sits at the far end (1 of 1).
   */
  fun setMediaPlayerSeekBarDuration(duration: Int) {
    if (isLiveEvent) {
      findViewById<SeekBar>(R.id.mediaPlayerSeekBar).max = 1
      findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).max = 1
      return
    }

    findViewById<SeekBar>(R.id.mediaPlayerSeekBar).max = duration
    findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).max = duration
  }

  /**
   * Live mode pins both bars full and disables them so they cannot be dragged; otherwise both get
   * the same progress and are enabled again.
   */
  fun setMediaPlayerSeekBarProgress(progress: Int) {
    if (isLiveEvent) {
      findViewById<SeekBar>(R.id.mediaPlayerSeekBar).progress = 1
      findViewById<SeekBar>(R.id.mediaPlayerSeekBar).isEnabled = false
      findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar)
          .also {
            it.isEnabled = false
            it.progress = 1
          }

      return
    }

    findViewById<SeekBar>(R.id.mediaPlayerSeekBar).progress = progress
    findViewById<SeekBar>(R.id.mediaPlayerSeekBar).isEnabled = true

    findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).also {
      it.isEnabled = true
      it.progress = progress
    }
  }

  fun setMediaPlayerPlayButtonClickListener(mediaPlayerPlayButtonClicked: () -> Unit) {
    // Only the main button restarts the hide timer; the top-controls play image just forwards the
    // click.
    findViewById<ImageView>(R.id.mediaPlayerPlayButton).setOnClickListener {
      mediaPlayerPlayButtonClicked()
      startHideControlsTimer()
    }

    findViewById<ImageView>(R.id.mediaPlayerPlayPauseImage)
        .setOnClickListener { mediaPlayerPlayButtonClicked() }
  }

  /**
   * The host's skip-forward action runs, then the auto-hide countdown restarts.
   */
  fun setMediaPlayerSkipFifteenForwardButtonClickListener(mediaPlayerSkipFifteenForwardButtonClicked: () -> Unit) {
    findViewById<ImageView>(R.id.mediaPlayerSkipFifteenForwardButton).setOnClickListener {
      mediaPlayerSkipFifteenForwardButtonClicked()
      startHideControlsTimer()
    }
  }

  /**
   * Mirror of the forward skip: run the host action, then restart the countdown.
   */
  fun setMediaPlayerSkipFifteenBackwardButtonClickListener(mediaPlayerSkipFifteenBackwardButtonClicked: () -> Unit) {
    findViewById<ImageView>(R.id.mediaPlayerSkipFifteenBackwardButton).setOnClickListener {
      mediaPlayerSkipFifteenBackwardButtonClicked()
      startHideControlsTimer()
    }
  }

  /**
   * INVISIBLE keeps the surface's layout space, so the player does not reflow;
   * clearSurfaceView(true) has the same effect as setMediaPlayerSurfaceVisibility(false).
   */
  fun clearSurfaceView(shouldClear: Boolean) {
    findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).visibility = if (shouldClear) INVISIBLE else VISIBLE
  }

  fun setMediaPlayerSurfaceVisibility(isVisible: Boolean) {
    findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).visibility = if (isVisible) VISIBLE else INVISIBLE
  }

  /**
   * A null or empty URL hides the cover; otherwise Glide loads the image asynchronously into it
   * and the view is shown right away.
   */
  fun setMediaPlayerCoverPhoto(photoUrl: String?) {
    findViewById<ImageView>(R.id.mediaPlayerCoverPhoto).visibility = if (photoUrl.isNullOrEmpty()) GONE
    else {
      Glide.with(this).load(photoUrl).into(findViewById<ImageView>(R.id.mediaPlayerCoverPhoto))
      VISIBLE
    }
  }

  fun setVideoDimensions(width: Int, height: Int) {
    findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).setVideoSize(
        width,
        height
    )
  }

  /**
   * First resets the alphas so the full player is opaque and the mini controls are transparent,
   * undoing any cross-fade. A zero offset means a fresh open: the view is hidden until it is
   * positioned and marked opened. A non-zero offset means a released drag that animates back from
   * where the finger left it.
   */
  fun showView(isCollapsed: Boolean, intermediateStateTranslationY: Float = 0f) {
    findViewById<View>(R.id.mediaPlayerTopControlsLayout).alpha = 0f
    findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout).alpha = 1f
    if (intermediateStateTranslationY == 0f) {
      this.visibility = INVISIBLE
      this.isMediaPlayerOpened = true
    }
    // Posted so that height is measured before it is read; the view is moved below its own height
    // before it becomes visible, so it never flashes at rest.
    post {
      this.translationY = this.height.toFloat()
      this.visibility = VISIBLE
      // Slide up from the drag position, the collapsed position or the bottom edge
      ObjectAnimator.ofFloat(
          this, TRANSLATION_Y_PROPERTY, if (intermediateStateTranslationY != 0f) intermediateStateTranslationY
      else if (isCollapsed) height.toFloat() - collapseBottomThreshold else height.toFloat(), 0F
      ).also {
        it.duration = TRANSLATION_DURATION
        it.addListener(object : Animator.AnimatorListener {
          override fun onAnimationStart(animation: Animator) {}

          override fun onAnimationEnd(animation: Animator) {
            // The live chat is only revealed once the slide-up finishes; collapseView hides it
            // again.
            if (isLiveEvent) findViewById<FragmentContainerView>(R.id.liveEventChatFragment).visibility = VISIBLE
          }

          override fun onAnimationCancel(animation: Animator) {}

          override fun onAnimationRepeat(animation: Animator) {}
        })
      }.start()
    }
  }

  /**
   * Animates from the given offset (0 means fully open) to height minus collapseBottomThreshold.
   * At the end the host is notified and the chat, the mini controls and this whole view are set
   * GONE.
   */
  fun collapseView(intermediateStateTranslationY: Float = 0f) {
    ObjectAnimator.ofFloat(
        this, TRANSLATION_Y_PROPERTY, intermediateStateTranslationY, height.toFloat() - collapseBottomThreshold
    ).also {
      it.duration = TRANSLATION_DURATION
      it.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
          onViewCollapsed?.invoke()
          findViewById<FragmentContainerView>(R.id.liveEventChatFragment).visibility = GONE
          findViewById<View>(R.id.mediaPlayerTopControlsLayout).visibility = GONE
          visibility = GONE
        }

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}
      })

      // Each frame feeds the current translation into the cross-fade, so an animated collapse
      // fades the same way a drag does.
      it.addUpdateListener {
        (it.getAnimatedValue(TRANSLATION_Y_PROPERTY) as? Float)?.let { currentTranslationY ->
          handleCurrentTranslationY(currentTranslationY)
        }
      }
    }.start()
  }

  /**
   * Hides the four skip views together; showSkipButtons restores the same set.
   */
  fun hideSkipButtons() {
    findViewById<ImageView>(R.id.mediaPlayerSkipBwImage).visibility = GONE
    findViewById<ImageView>(R.id.mediaPlayerSkipFwImage).visibility = GONE
    findViewById<ImageView>(R.id.mediaPlayerSkipFifteenBackwardButton).visibility = GONE
    findViewById<ImageView>(R.id.mediaPlayerSkipFifteenForwardButton).visibility = GONE
  }

  fun showSkipButtons() {
    findViewById<ImageView>(R.id.mediaPlayerSkipBwImage).visibility = VISIBLE
    findViewById<ImageView>(R.id.mediaPlayerSkipFwImage).visibility = VISIBLE
    findViewById<ImageView>(R.id.mediaPlayerSkipFifteenBackwardButton).visibility = VISIBLE
    findViewById<ImageView>(R.id.mediaPlayerSkipFifteenForwardButton).visibility = VISIBLE
  }

  /**
   * Covers both seek bars, found the same way as in setSeekBarChangeListener.
   */
  fun hideSeekBars() {
    findViewById<SeekBar>(R.id.mediaPlayerSeekBar).visibility = GONE
    findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).visibility = GONE
  }

  fun showSeekBars() {
    findViewById<SeekBar>(R.id.mediaPlayerSeekBar).visibility = VISIBLE
    findViewById<View>(R.id.mediaPlayerTopControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).visibility = VISIBLE
  }

  // Past the collapse threshold, cross-fades the full player into the mini top controls
  private fun handleCurrentTranslationY(currentTranslationY: Float) {
    ((this.height - collapseBottomThreshold) * COLLAPSE_PERCENTAGE_THRESHOLD / 100).let {
      // With height 1000 and threshold 200 the fade starts at 640: at 720 the mini controls get
      // alpha 0.5 and the player 0.7; at 800 they get 1 and 0.2. Below 640 nothing changes, so
      // earlier alphas stay until showView resets them.
      if (currentTranslationY >= it) {
        findViewById<View>(R.id.mediaPlayerTopControlsLayout).visibility = VISIBLE
        findViewById<View>(R.id.mediaPlayerTopControlsLayout).alpha =
          (currentTranslationY - it) / (this.height - collapseBottomThreshold - it)
        // The extra 0.2 keeps the full player faintly visible even at the fully collapsed
        // position.
        findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout).alpha = 1 -
            findViewById<View>(R.id.mediaPlayerTopControlsLayout).alpha +
            0.2f
      }
    }
  }

  /**
   * Always starts from translationY 0, whatever the current offset. The opened flag and the host
   * callback fire at the start of the animation, not at its end.
   */
  private fun closeView() {
    ObjectAnimator.ofFloat(this, TRANSLATION_Y_PROPERTY, 0F, this.height.toFloat()).also {
      it.duration = TRANSLATION_DURATION
      it.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
          this@MediaPlayerView.isMediaPlayerOpened = false
          this@MediaPlayerView.onViewClosed?.invoke()
        }

        override fun onAnimationEnd(animation: Animator) {
          findViewById<View>(R.id.mediaPlayerTopControlsLayout).visibility = GONE
          this@MediaPlayerView.visibility = GONE
        }

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}
      })
    }.start()
  }

  // Dragging down from the video area moves the player and collapses it past the drag threshold
  private fun setupDragTouchListener() {
    // These locals live in the listener's closure and persist across events of one gesture.
    var isFromTop = false
    // Starts larger than any realistic screen coordinate, so a MOVE without a preceding DOWN fails
    // the rawY > startY test.
    var startY = 99999f
    setOnTouchListener { _, motionEvent ->
      when (motionEvent.action) {
        MotionEvent.ACTION_DOWN -> {
          isFromTop = false
          startY = motionEvent.rawY
        }

        MotionEvent.ACTION_MOVE -> {
          // This check runs on every MOVE inside the 50–600 px window, so the host callback can be
          // called several times in one drag.
          if (isSoftKeyboardVisible && (motionEvent.rawY - startY) > SOFT_KEYBOARD_DRAG_THRESHOLD && (motionEvent.rawY -
                      startY) < DRAG_THRESHOLD
          ) {
            onCloseSoftKeyboard?.invoke()
          }

          // A drag counts only when moving downward, when the press began above the video's bottom
          // edge, and when not fullscreen.
          if (motionEvent.rawY > startY && startY < findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).y + findViewById<VideoSurfaceView>(
                R.id.mediaPlayerSurfaceView
            ).height && !isInFullScreen
          ) {
            isFromTop = true
            // Clamps to the collapsed position: with height 1000 and threshold 200, a 900 px drag
            // stops at 800.
            if ((motionEvent.rawY - startY) > height - collapseBottomThreshold) {
              this.translationY = (height - collapseBottomThreshold).toFloat()
              handleCurrentTranslationY(this.translationY)
            } else {
              this.translationY = motionEvent.rawY - startY
              handleCurrentTranslationY(this.translationY)
            }
            // Returning false lets the event continue to this view's own onTouchEvent during a
            // drag.
            return@setOnTouchListener false
          }
        }

        MotionEvent.ACTION_UP -> {
          // In fullscreen a tap toggles the controls, judged by the bottom controls' visibility,
          // and no drag is handled.
          if (isInFullScreen) {
            if (findViewById<LinearLayout>(R.id.mediaPlayerBottomControlsLayout)?.visibility == VISIBLE) hideControlViews()
            else {
              showControlViews()
              startHideControlsTimer()
            }

            return@setOnTouchListener true
          }

          // Taps and gestures that never started a downward drag end here without moving the view.
          if (!isFromTop) {
            return@setOnTouchListener true
          }

          // The decision uses the finger's travel, not the clamped translation; either path
          // animates from the current offset, so there is no jump.
          if ((motionEvent.rawY - startY) > DRAG_THRESHOLD) {
            collapseView(this.translationY)
          } else {
            showView(false, this.translationY)
          }
        }
      }

      // Every other event is consumed.
      true
    }
  }

  /**
   * Runs only in fullscreen or live mode. Each call drops any pending hide and schedules a fresh
   * one, so every interaction restarts the 3 s countdown. The no-argument Handler binds to the
   * calling thread's Looper.
   */
  private fun startHideControlsTimer() {
    if (!isInFullScreen && !isLiveEvent) return

    hideControlsTimer?.removeCallbacksAndMessages(null)
    hideControlsTimer = Handler()
    hideControlsTimer?.postDelayed(
        {
          hideControlViews()
        },
        CONTROL_VIEWS_VISIBILITY_DURATION
    )
  }

  /**
   * Used when leaving fullscreen or live mode so a pending hide cannot fire in portrait.
   */
  private fun cancelHideControlsTimer() {
    hideControlsTimer?.removeCallbacksAndMessages(null)
    hideControlsTimer = null
  }

  /**
   * Live mode keeps the dark background and leaves the current-time views as
   * setMediaPlayerProgress set them; otherwise the background is hidden again and both time views
   * are shown.
   */
  private fun showControlViews() {
    findViewById<View>(R.id.mediaPlayerControlsBackgroundView).visibility = VISIBLE
    findViewById<SeekBar>(R.id.mediaPlayerSeekBar).visibility = VISIBLE
    findViewById<LinearLayout>(R.id.mediaPlayerBottomControlsLayout).visibility = VISIBLE

    if (!isLiveEvent) {
      findViewById<View>(R.id.mediaPlayerControlsBackgroundView).visibility = GONE
      findViewById<TextView>(R.id.mediaPlayerCurrentTimeTextView).visibility = VISIBLE
      findViewById<View>(R.id.mediaPlayerTimersDividerView).visibility = VISIBLE
    }

    findViewById<TextView>(R.id.mediaPlayerTotalTimeTextView).visibility = VISIBLE
    findViewById<ImageView>(R.id.mediaPlayerFullScreenIcon).visibility = VISIBLE
  }

  private fun hideControlViews() {
    // Cancelling here means a tap-triggered hide and a timer-triggered hide leave the same state.
    hideControlsTimer?.removeCallbacksAndMessages(null)
    hideControlsTimer = null

    findViewById<View>(R.id.mediaPlayerControlsBackgroundView).visibility = GONE
    findViewById<LinearLayout>(R.id.mediaPlayerBottomControlsLayout).visibility = GONE
    findViewById<TextView>(R.id.mediaPlayerCurrentTimeTextView).visibility = GONE
    findViewById<View>(R.id.mediaPlayerTimersDividerView).visibility = GONE
    findViewById<TextView>(R.id.mediaPlayerTotalTimeTextView).visibility = GONE
    findViewById<ImageView>(R.id.mediaPlayerFullScreenIcon).visibility = GONE
    findViewById<SeekBar>(R.id.mediaPlayerSeekBar).visibility = GONE
  }

  /**
   * Clones the current constraints, edits them for the target mode and applies them back. The
   * sizes are set afterwards because applyTo writes the cloned width and height back onto the
   * views.
   */
  private fun handleOrientationChange() {
    ConstraintSet().also {
      it.clone(findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout))
      if (isInFullScreen) {
        it.clear(R.id.mediaPlayerSeekBar, TOP)
        // ConstraintSet margins are in pixels; the seek bar is detached from the video and pinned
        // 20 px above the bottom edge.
        it.setMargin(R.id.mediaPlayerSeekBar, BOTTOM, 20)

        it.setMargin(R.id.mediaPlayerSurfaceView, TOP, 0)
        it.connect(R.id.mediaPlayerSurfaceView, END, ConstraintSet.PARENT_ID, END)
        it.connect(R.id.mediaPlayerSurfaceView, START, ConstraintSet.PARENT_ID, START)
        it.connect(R.id.mediaPlayerBottomControlsLayout, BOTTOM, R.id.mediaPlayerSeekBar, TOP)
        it.connect(R.id.mediaPlayerControlsBackgroundView, BOTTOM, R.id.mediaPlayerSeekBar, TOP)
        it.connect(R.id.mediaPlayerControlsLayout, TOP, ConstraintSet.PARENT_ID, TOP)

        it.applyTo(findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout))

        findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).layoutParams.also { layoutParams ->
          layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
          layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
          findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).layoutParams = layoutParams
        }

        // Fullscreen shows the dark background and hides the close and collapse buttons, the chat,
        // the playlist header, the details and the list.
        findViewById<View>(R.id.mediaPlayerControlsBackgroundView).visibility = VISIBLE
        findViewById<ImageView>(R.id.mediaPlayerCollapseImage).visibility = GONE
        findViewById<ImageView>(R.id.mediaPlayerCloseImage).visibility = GONE
        findViewById<FragmentContainerView>(R.id.liveEventChatFragment).visibility = GONE
        findViewById<TextView>(R.id.mediaPlayerPlaylistNameTextView).visibility = GONE
        findViewById<LinearLayout>(R.id.mediaPlayerPlaylistDetailsLayout).visibility = GONE
        findViewById<RecyclerView>(R.id.mediaPlayerPlaylistRecyclerView).visibility = GONE
      } else {
        // Leaving fullscreen stops auto-hide; in live mode the toggle handler restarts it right
        // after this returns.
        cancelHideControlsTimer()
        it.clear(R.id.mediaPlayerSurfaceView, END)
        it.clear(R.id.mediaPlayerControlsLayout, TOP)
        it.connect(R.id.mediaPlayerSeekBar, TOP, R.id.mediaPlayerSurfaceView, BOTTOM)
        it.connect(R.id.mediaPlayerBottomControlsLayout, BOTTOM, R.id.mediaPlayerSurfaceView, BOTTOM)
        it.connect(R.id.mediaPlayerControlsBackgroundView, BOTTOM, R.id.mediaPlayerSurfaceView, BOTTOM)

        it.setMargin(R.id.mediaPlayerSeekBar, BOTTOM, 0)
        it.setMargin(R.id.mediaPlayerSurfaceView, TOP, 6)
        it.applyTo(findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout))

        showControlViews()
        findViewById<View>(R.id.mediaPlayerControlsBackgroundView).visibility = GONE
        findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).layoutParams.also { layoutParams ->
          layoutParams.height = 0
          layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
          findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).layoutParams = layoutParams
        }

        findViewById<ImageView>(R.id.mediaPlayerCollapseImage).visibility = VISIBLE
        findViewById<ImageView>(R.id.mediaPlayerCloseImage).visibility = VISIBLE
        // The chat returns only for live events; otherwise it stays hidden.
        if (isLiveEvent) findViewById<FragmentContainerView>(R.id.liveEventChatFragment).visibility = VISIBLE
        findViewById<TextView>(R.id.mediaPlayerPlaylistNameTextView).visibility = VISIBLE
        findViewById<LinearLayout>(R.id.mediaPlayerPlaylistDetailsLayout).visibility = VISIBLE
        findViewById<RecyclerView>(R.id.mediaPlayerPlaylistRecyclerView).visibility = VISIBLE
      }
    }
  }

  /**
   * Live mode pins the controls layout to all four edges of the video so it overlays it. Otherwise
   * the timer is cancelled and, in portrait, the controls sit between the mini controls and the
   * parent bottom. In fullscreen the clone is applied unchanged.
   */
  private fun handleLiveEventMediaPlayerControlsIfNeeded() {
    ConstraintSet().also {
      it.clone(findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout))
      if (isLiveEvent) {
        // Live events overlay the controls on top of the video
        it.connect(R.id.mediaPlayerControlsLayout, TOP, R.id.mediaPlayerSurfaceView, TOP)
        it.connect(R.id.mediaPlayerControlsLayout, BOTTOM, R.id.mediaPlayerSurfaceView, BOTTOM)
        it.connect(R.id.mediaPlayerControlsLayout, START, R.id.mediaPlayerSurfaceView, START)
        it.connect(R.id.mediaPlayerControlsLayout, END, R.id.mediaPlayerSurfaceView, END)

        it.applyTo(findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout))
      } else {
        cancelHideControlsTimer()
        if (!isInFullScreen) {
          it.connect(R.id.mediaPlayerControlsLayout, TOP, R.id.mediaPlayerTopControlsLayout, BOTTOM)
          it.connect(R.id.mediaPlayerControlsLayout, BOTTOM, ConstraintSet.PARENT_ID, BOTTOM)
          it.connect(R.id.mediaPlayerControlsLayout, START, ConstraintSet.PARENT_ID, START)
          it.connect(R.id.mediaPlayerControlsLayout, END, ConstraintSet.PARENT_ID, END)
        }

        it.applyTo(findViewById<ConstraintLayout>(R.id.mediaPlayerRootLayout))

        // The surface height is reset to match constraints, which undoes the MATCH_PARENT size
        // used in fullscreen.
        if (!isInFullScreen) {
          findViewById<View>(R.id.mediaPlayerControlsBackgroundView).visibility = GONE
          findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).layoutParams.also { layoutParams ->
            layoutParams.height = 0
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView).layoutParams = layoutParams
          }
        }
      }
    }
  }
}
