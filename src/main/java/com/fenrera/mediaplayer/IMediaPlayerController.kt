/*
 * Declares the playback controls a media player controller must offer, including seeking and
 * playlist navigation.
 */
package com.fenrera.mediaplayer

interface IMediaPlayerController {

    fun play()
    fun playSpecific(url:String ,playlistPosition :Int)
    fun pause()
    fun stop()
    fun seekToPosition(progress: Int,fromSeekBar:Boolean = false)
    fun skipToNext()
    fun skipToPrevious()
}
