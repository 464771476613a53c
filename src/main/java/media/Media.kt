/*
 * Declares the player listener callbacks for metadata, audio attributes, cue groups, cues and
 * video size, with empty value types and an exception type.
 */
package media

import text.CueGroup

interface PlayerListener {
    fun onMediaMetadataChanged(metadata: MediaMetadata)
    fun onAudioAttributesChanged(attributes: AudioAttributes)
    fun onCueGroupChanged(cueGroup: CueGroup)
    fun onVideoSizeChanged(videoSize: VideoSize)
    fun onCuesChanged(cues: List<*>)
}

class MediaMetadata

class AudioAttributes

class VideoSize

class PlaybackException : Exception()
