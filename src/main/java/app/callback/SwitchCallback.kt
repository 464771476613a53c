/*
 * Makes one class serve as many small callbacks. The integer kind chooses a branch inside each
 * interface method, and target is cast to whatever type that branch needs, so a kind paired with
 * the wrong target fails with ClassCastException. Listener events go to player or analytics
 * listeners, and subtitle cues are encoded into samples. Platform method calls change sensor
 * sampling periods or start and stop prefetch warmups. Other methods ignore kind entirely: they
 * convert times to sample indexes, name resources, attach completers, drain stray images and
 * unpack key-event replies.
 */
package app.callback

import android.hardware.SensorManager
import android.util.Log

import androidx.camera.core.impl.ImageReaderProxy
import androidx.media3.common.C
import androidx.media3.common.Format

import analytics.AnalyticsListener
import analytics.EventTime

import arch.ValueFunction

import async.AsyncFunction

import channel.CallResult
import channel.MethodCall
import channel.MethodCallHandler
import channel.Reply

import collect.ListBuilder

import completion.Completer
import completion.Resolver

import encoding.CueEncoder

import extractor.CaptionReader
import extractor.StreamMetadata
import extractor.TimestampConverter

import factory.FutureFactory

import futures.ChainedFuture

import java.io.IOException
import java.util.Collections

import keyevent.PendingKeyEvent

import loading.MediaLoadData

import log.DebugLog
import log.LogSetup

import media.AudioAttributes
import media.MediaMetadata
import media.PlaybackException
import media.PlayerListener
import media.VideoSize

import org.json.JSONException
import org.json.JSONObject

import platform.PlatformResult

import player.ComponentListener
import player.DecoderCounters
import player.DecoderReuseEvaluation

import prefetch.ClearScopeTask
import prefetch.PrefetchHandler
import prefetch.ResourceNameProvider
import prefetch.ResourceRegistry
import prefetch.WarmupJob

import processing.SettableSurface
import processing.SurfaceOutputHandle

import resource.ResourceKey

import sei.SeiConsumer

import sensors.SensorsPlugin
import sensors.StreamHandler

import source.LoadEventInfo

import subtitle.CuesWithTiming
import subtitle.Sample
import subtitle.SubtitleExtractor

import task.SwitchRunnable

import text.CueGroup

import ts.SeiReader

import util.Consumer
import util.ListenerEvent
import util.MathUtil
import util.ParsableBuffer

/**
 * Only deliver, accept, onTimestamp, attachFuture and onMethodCall read kind; every other override
 * uses target alone.
 */
class SwitchCallback(val kind: Int, val target: Any?) :
    ImageReaderProxy.OnImageAvailableListener,
    Consumer,
    ListenerEvent,
    Reply,
    Resolver,
    TimestampConverter,
    SeiConsumer,
    AsyncFunction,
    ValueFunction,
    MethodCallHandler,
    ResourceNameProvider {
    /**
     * The event time and reuse evaluation are dropped, and kind 14 makes deliver call
     * onAudioInputFormatChanged with the format.
     */
    constructor(eventTime: EventTime?, format: Format?, evaluation: DecoderReuseEvaluation?) : this(14, format)
    /**
     * The caller supplies kind, and the event time is discarded.
     */
    constructor(eventTime: EventTime?, target: Any?, kind: Int) : this(kind, target)
    /**
     * The long argument is ignored, and kind 15 falls into deliver's empty else branch, so no
     * listener is called.
     */
    constructor(eventTime: EventTime?, target: Any?, i: Long) : this(15, target)
    // AnalyticsListener.onLoadError
    constructor(eventTime: EventTime?, loadEventInfo: LoadEventInfo?, mediaLoadData: MediaLoadData?, error: IOException?, wasCanceled: Boolean) : this(13, mediaLoadData)

    /**
     * Kinds 4 to 9 cast the listener to PlayerListener and kinds 11 to 14 to AnalyticsListener;
     * kind 10 and all unlisted kinds do nothing.
     */
    override fun deliver(listener: Any?) {
        when (kind) {
            4 -> {
                val metadata = target as MediaMetadata
                (listener as PlayerListener).onMediaMetadataChanged(metadata)
            }
            5 -> {
                val attributes = target as AudioAttributes
                (listener as PlayerListener).onAudioAttributesChanged(attributes)
            }
            6 -> {
                val cueGroup = target as CueGroup
                (listener as PlayerListener).onCueGroupChanged(cueGroup)
            }
            // Metadata is read from the player when the event is delivered, not captured when this
            // object was built.
            7 -> {
                val componentListener = target as ComponentListener
                (listener as PlayerListener).onMediaMetadataChanged(componentListener.player.mediaMetadata)
            }
            8 -> {
                val videoSize = target as VideoSize
                (listener as PlayerListener).onVideoSizeChanged(videoSize)
            }
            9 -> {
                val cues = target as List<*>
                (listener as PlayerListener).onCuesChanged(cues)
            }
            11 -> {
                val error = target as PlaybackException
                (listener as AnalyticsListener).onPlayerError(error)
            }
            12 -> {
                val counters = target as DecoderCounters
                (listener as AnalyticsListener).onVideoDisabled(counters)
            }
            // onLoadError
            13 -> {
                // The error and cancellation flag passed to the constructor are not kept, so only
                // the load data reaches the listener.
                val loadData = target as MediaLoadData
                (listener as AnalyticsListener).onLoadError(loadData)
            }
            14 -> {
                val format = target as Format
                (listener as AnalyticsListener).onAudioInputFormatChanged(format)
            }
            // the remaining analytics events need no listener call
            else -> {}
        }
    }

    // Consumer
    override fun accept(value: Any?) {
        // Kind 1 writes cues into an extractor; any other kind only appends the cues to a list
        // builder.
        when (kind) {
            1 -> {
                val extractor = target as SubtitleExtractor
                val cuesWithTiming = value as CuesWithTiming
                // The duration and cues are encoded together into bytes, and the sample is keyed
                // by the cue start time.
                val data = CueEncoder.encode(cuesWithTiming.durationUs, cuesWithTiming.cues)
                val sample = Sample(cuesWithTiming.startTimeUs, data)
                // The sample is kept in the extractor's list whether or not it is written out now.
                extractor.samples.add(sample)
                val seekTimeUs = extractor.seekTimeUs
                // Output is skipped only for cues that end before a pending seek. With a seek time
                // of 5_000_000, a cue ending at 4_000_000 is stored but not written, while one
                // ending at 5_000_000 is written.
                if (seekTimeUs == C.TIME_UNSET || cuesWithTiming.endTimeUs >= seekTimeUs) {
                    extractor.writeToOutput(sample)
                }
            }
            else -> (target as ListBuilder).add(value as CuesWithTiming)
        }
    }

    // Shared by the async and the plain function interface
    override fun apply(input: Any?): ChainedFuture = (target as FutureFactory).create(input) as ChainedFuture

    /**
     * The key's id is looked up as a string and gives null when absent; a stored value that is not
     * a String throws.
     */
    override fun resolveName(key: ResourceKey): String? = (target as ResourceRegistry).names[key.id.toString()] as String?

    override fun onTimestamp(timeUs: Long, buffer: ParsableBuffer) {
        when (kind) {
            // Kind 22 uses consume and every other kind uses consumeCcData, both writing to the
            // reader's outputs.
            22 -> CaptionReader.consume(timeUs, buffer, (target as SeiReader).outputs)
            else -> CaptionReader.consumeCcData(timeUs, buffer, (target as SeiReader).outputs)
        }
    }

    /**
     * Any image that arrives here is treated as unwanted, so it is logged and released rather than
     * processed.
     */
    override fun onImageAvailable(imageReader: ImageReaderProxy) {
        try {
            val image = imageReader.acquireLatestImage()
            if (image != null) {
                LogSetup.ensureInitialized()
                DebugLog.warn("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $image")
                // Closing hands the image's buffer back to the reader.
                image.close()
            }
        } catch (e: IllegalStateException) {
            // nothing to discard when the reader can no longer be read
        }
    }

    override fun convertTime(timeUs: Long): Long {
        val metadata = target as StreamMetadata
        // The time becomes a sample index clamped to the stream. At 44100 Hz, 2_000_000 µs gives
        // 88_200, which becomes 49_999 when totalSamples is 50_000; negative results become 0.
        return MathUtil.constrainValue(timeUs * metadata.sampleRate / C.MICROS_PER_SECOND, 0L, metadata.totalSamples - 1L)
    }

    /**
     * The completer is stored on the target, and the returned string only labels the future.
     */
    override fun attachFuture(completer: Completer): Any? = when (kind) {
        19 -> {
            val surface = target as SettableSurface
            surface.completer = completer
            "SettableFuture hashCode: " + surface.hashCode()
        }
        else -> {
            (target as SurfaceOutputHandle).closeCompleter = completer
            "SurfaceOutputImpl close future complete"
        }
    }

    // MethodCallHandler
    override fun onMethodCall(call: MethodCall, result: CallResult) {
        when (kind) {
            // The four recognised method names map to their sensor stream handlers; any other name
            // gives null.
            26 -> {
                val plugin = target as SensorsPlugin
                val handler: StreamHandler? =
                    when (call.method) {
                        "setAccelerationSamplingPeriod" -> plugin.accelerometerStreamHandler
                        "setMagnetometerSamplingPeriod" -> plugin.magnetometerStreamHandler
                        "setUserAccelerometerSamplingPeriod" -> plugin.userAccelStreamHandler
                        "setGyroscopeSamplingPeriod" -> plugin.gyroscopeStreamHandler
                        else -> null
                    }
                if (handler != null) {
                    // The arguments must be an Int, which is used as the sampling period passed to
                    // registerListener.
                    handler.samplingPeriod = call.arguments as Int
                    val sensorManager: SensorManager = handler.sensorManager
                    val listener = handler.sensorEventListener
                    // re-register so the new sampling period takes effect
                    if (listener != null) {
                        // When no listener is registered, only the stored period changes.
                        sensorManager.unregisterListener(listener)
                        sensorManager.registerListener(handler.sensorEventListener, handler.sensor, handler.samplingPeriod)
                    }
                }
                // Recognised methods reply success(null); unknown ones reply notImplemented.
                if (handler != null) {
                    (result as PlatformResult).success(null)
                } else {
                    (result as PlatformResult).notImplemented()
                }
            }
            else -> {
                // Prefetch control keeps at most one current warmup job across all scopes.
                val handler = target as PrefetchHandler
                val scope = call.argument<String>("scope")
                // The scope must be 1 to 64 letters, digits or hyphens, otherwise every method
                // replies success(false).
                if (scope != null && scope.matches(Regex("[a-zA-Z0-9-]{1,64}"))) {
                    if (call.method != "pause" && call.method != "clear") {
                        if (call.method == "warm") {
                            val url = call.argument<String>("url")
                            val headers = call.argument<Map<*, *>>("headers")
                            if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                                // Starting a warmup cancels the previous job even when it belongs
                                // to another scope.
                                val previous = handler.currentJob
                                if (previous != null) {
                                    previous.cancelled = true
                                }
                                // Missing headers become an empty map.
                                val job = WarmupJob(scope, url, headers ?: Collections.EMPTY_MAP)
                                handler.currentJob = job
                                // The result goes to the runnable, so no reply is sent from this
                                // method on this path.
                                handler.executor.execute(SwitchRunnable(handler, job, result as PlatformResult, 9))
                            } else {
                                (result as PlatformResult).success(false)
                            }
                        } else {
                            (result as PlatformResult).notImplemented()
                        }
                    } else {
                        // Pause and clear both cancel the current job only when its scope matches,
                        // and both reply success(null).
                        val job = handler.currentJob
                        if (job != null && job.scope == scope) {
                            job.cancelled = true
                        }
                        if (call.method == "clear") {
                            // Clear additionally schedules the scope's cleanup on the same
                            // executor.
                            handler.executor.execute(ClearScopeTask(handler, scope))
                        }
                        (result as PlatformResult).success(null)
                    }
                } else {
                    (result as PlatformResult).success(false)
                }
            }
        }
    }

    /**
     * A null reply, or JSON whose handled field cannot be read as a boolean, is reported as
     * unhandled.
     */
    override fun handleKeyReply(reply: Any?) {
        val pending = target as PendingKeyEvent
        var handled = false
        if (reply != null) {
            try {
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (pending.responseCallback as KeyResponseCallback).onKeyEventHandled(handled)
    }
}
