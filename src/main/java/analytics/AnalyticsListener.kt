/*
 * Declares the analytics callbacks for player errors, disabled video, load errors and audio input
 * format changes, plus an empty EventTime class.
 */
package analytics

import androidx.media3.common.Format
import loading.MediaLoadData
import media.PlaybackException
import player.DecoderCounters

interface AnalyticsListener {
    fun onPlayerError(error: PlaybackException)
    fun onVideoDisabled(counters: DecoderCounters)
    fun onLoadError(loadData: MediaLoadData)
    fun onAudioInputFormatChanged(format: Format)
}

class EventTime
