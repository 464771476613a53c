/*
 * Checks which behavior SwitchCallback gives for each constructor and kind number: listener
 * dispatch, cue collection, subtitle writing, futures, names, time conversion, completers, stray
 * images, key replies, caption reading, sensor periods and prefetching. Most tests use record, a
 * dynamic proxy that appends each call's method name and argument to calls, and compare that list
 * with an expected sequence, so order matters. Inline executors keep every step synchronous, so
 * the list is complete when it is asserted.
 */
package app.callback

import analytics.AnalyticsListener
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.ImageReaderProxy
import androidx.media3.common.Format
import channel.MethodCall
import collect.ListBuilder
import com.sun.net.httpserver.HttpServer
import completion.Completer
import extractor.StreamMetadata
import factory.FutureFactory
import futures.ChainedFuture
import java.io.IOException
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import keyevent.PendingKeyEvent
import loading.MediaLoadData
import media.AudioAttributes
import media.MediaMetadata
import media.PlaybackException
import media.PlayerListener
import media.VideoSize
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import platform.PlatformResult
import player.ComponentListener
import player.DecoderCounters
import player.DecoderReuseEvaluation
import player.Player
import prefetch.PrefetchHandler
import prefetch.ResourceRegistry
import prefetch.WarmupJob
import processing.SettableSurface
import processing.SurfaceOutputHandle
import resource.ResourceKey
import sensors.SensorsPlugin
import source.LoadEventInfo
import subtitle.CuesWithTiming
import subtitle.Sample
import subtitle.SubtitleExtractor
import text.CueGroup
import ts.SeiReader
import util.ParsableBuffer

@RunWith(RobolectricTestRunner::class)
class SwitchCallbackTest {
    /**
     * Shared by all proxies in one test; JUnit builds a new instance, with an empty list, for each
     * test.
     */
    private val calls = mutableListOf<Pair<String, Any?>>()

    // Records each call as its method's name and its one argument
    private inline fun <reified T> record(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            calls += method.name to args?.single()
            // Methods without parameters have null args, so close is recorded with null; every
            // proxied call returns null.
            null
        } as T

    /**
     * Every method of the reader answers with latest(), so an unchecked exception it throws
     * reaches the caller unchanged.
     */
    private fun reader(latest: () -> ImageProxy?) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageReaderProxy::class.java)) { _, _, _ -> latest() } as ImageReaderProxy

    /**
     * Each Int is truncated to a byte, so 0xFF becomes -1 as a Byte.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun playerEventsCallTheMatchingListenerMethod() {
        val listener = record<PlayerListener>()
        val metadata = MediaMetadata()
        val playing = MediaMetadata()
        val attributes = AudioAttributes()
        val group = CueGroup()
        val size = VideoSize()
        val cues = listOf("a")
        // Kinds 4 to 9 are used in list order; kind 7 takes a ComponentListener and reports its
        // player's metadata, playing, rather than the listener itself.
        listOf(metadata, attributes, group, ComponentListener(Player(playing)), size, cues)
            .forEachIndexed { i, target -> SwitchCallback(4 + i, target).deliver(listener) }
        assertEquals(
            listOf(
                "onMediaMetadataChanged" to metadata, "onAudioAttributesChanged" to attributes, "onCueGroupChanged" to group,
                "onMediaMetadataChanged" to playing, "onVideoSizeChanged" to size, "onCuesChanged" to cues,
            ),
            calls,
        )
    }

    @Test
    fun analyticsConstructorsPickTheirKinds() {
        val listener = record<AnalyticsListener>()
        val error = PlaybackException()
        val counters = DecoderCounters()
        val loadData = MediaLoadData()
        val format = Format.Builder().build()
        SwitchCallback(null, error, 11).deliver(listener)
        SwitchCallback(12, counters).deliver(listener)
        SwitchCallback(null, LoadEventInfo(), loadData, IOException(), false).deliver(listener)
        SwitchCallback(null, format, DecoderReuseEvaluation()).deliver(listener)
        // 11L instead of 11 picks another constructor, and the expected list shows that it
        // delivers no call.
        SwitchCallback(null, error, 11L).deliver(listener)
        assertEquals(
            listOf("onPlayerError" to error, "onVideoDisabled" to counters, "onLoadError" to loadData, "onAudioInputFormatChanged" to format),
            calls,
        )
    }

    @Test
    fun cuesAreCollectedInTheList() {
        val list = ListBuilder()
        val cues = CuesWithTiming(listOf("a"), 0, 1)
        // Kind 2 adds each accepted cue group to the ListBuilder.
        SwitchCallback(2, list).accept(cues)
        assertEquals(listOf(cues), list)
    }

    @Test
    fun subtitleSamplesAreKeptAndWrittenFromTheSeekTime() {
        val output = mutableListOf<Sample>()
        val extractor = SubtitleExtractor(output)
        val consumer = SwitchCallback(1, extractor)
        // No seek time is set yet, so this group is written.
        consumer.accept(CuesWithTiming(listOf("a"), 5, 10))
        extractor.seekTimeUs = 20
        // This group ends at 5 + 15 = 20, which is not before the seek time of 20, so it is
        // written.
        consumer.accept(CuesWithTiming(listOf("b"), 5, 15))
        // This group ends at 19, before 20, so it is kept in samples but not written.
        consumer.accept(CuesWithTiming(listOf("c"), 5, 14))
        assertEquals(3, extractor.samples.size)
        assertEquals(extractor.samples.take(2), output)
        assertEquals(5, output[0].startTimeUs)
        // The data is CueEncoder's JSON of the duration and the cues.
        assertEquals("{\"durationUs\":10,\"cues\":[\"a\"]}", String(output[0].data))
    }

    @Test
    fun futuresComeFromTheFactory() {
        val factory = object : FutureFactory {
            override fun create(input: Any?) = ChainedFuture().also { it.complete(input) }
        }
        // With kind 0 and a factory, apply returns the factory's future, which is already
        // completed with the input.
        assertEquals("in", SwitchCallback(0, factory).apply("in").get())
    }

    @Test
    fun namesAreFoundByTheKeyId() {
        val provider = SwitchCallback(0, ResourceRegistry(mapOf("7" to "icon")))
        // The id 7 is looked up as the string key "7"; id 8 has no entry and gives null.
        assertEquals("icon", provider.resolveName(ResourceKey(7)))
        assertNull(provider.resolveName(ResourceKey(8)))
    }

    @Test
    fun timeBecomesAClampedSampleIndex() {
        // 2,000,000 us at 44,100 Hz is sample 88,200, which is under the 100,000 total.
        assertEquals(88200, SwitchCallback(0, StreamMetadata(44100, 100000)).convertTime(2000000))
        val converter = SwitchCallback(0, StreamMetadata(44100, 50000))
        // With only 50,000 samples, 88,200 is clamped to the last index, 49,999.
        assertEquals(49999, converter.convertTime(2000000))
        assertEquals(0, converter.convertTime(-1))
    }

    @Test
    fun completersAreStoredByKind() {
        val completer = Completer()
        val surface = SettableSurface()
        val handle = SurfaceOutputHandle()
        // Kind 19 stores the completer on the surface and returns a label with the surface's hash
        // code; kind 20 stores it as the handle's close completer.
        assertEquals("SettableFuture hashCode: ${surface.hashCode()}", SwitchCallback(19, surface).attachFuture(completer))
        assertSame(completer, surface.completer)
        assertEquals("SurfaceOutputImpl close future complete", SwitchCallback(20, handle).attachFuture(completer))
        assertSame(completer, handle.closeCompleter)
    }

    @Test
    fun strayImagesAreLoggedAndClosed() {
        val image = record<ImageProxy>()
        // With kind 0 and no target, an image the reader hands out is closed and logged.
        val listener = SwitchCallback(0, null)
        listener.onImageAvailable(reader { image })
        // A reader with no image gives neither a close nor a log.
        listener.onImageAvailable(reader { null })
        // A throwing reader does not end the test, and it adds no close and no log.
        listener.onImageAvailable(reader { throw IllegalStateException() })
        // The filter leaves out other calls that the image proxy records.
        assertEquals(listOf("close" to null), calls.filter { it.first == "close" })
        val logs = ShadowLog.getLogsForTag("CaptureNode")
        assertEquals(listOf("Discarding ImageProxy which was inadvertently acquired: $image"), logs.map { it.msg })
    }

    @Test
    fun keyRepliesAnswerWhetherTheEventWasHandled() {
        val reply = SwitchCallback(0, PendingKeyEvent(record<KeyResponseCallback>()))
        reply.handleKeyReply(JSONObject().put("handled", true))
        // A null reply and a reply without a handled key both answer false.
        reply.handleKeyReply(null)
        reply.handleKeyReply(JSONObject())
        assertEquals(listOf(true, false, false), calls.map { it.second })
        // Only one warning is expected under KeyEventChannel across the three replies.
        assertEquals(1, ShadowLog.getLogsForTag("KeyEventChannel").size)
    }

    @Test
    fun captionDataReachesEveryOutput() {
        val outputs = listOf(mutableListOf<Sample>(), mutableListOf())
        val ga94 = intArrayOf(0xB5, 0, 0x31, 0x47, 0x41, 0x39, 0x34, 3, 0x41, 0xFF, 1, 2, 3)
        // other type, caption, type 0xFF 0x04 (259), then a caption that runs past the end
        val messages = bytes(5, 2, 9, 9, 4, 13, *ga94, 0xFF, 4, 13, *ga94, 4, 14, *ga94)
        // Kind 22 walks whole SEI messages; only the second message, a GA94 caption with flags
        // 0x41, yields a sample: one triple, 1 2 3, at time 7.
        SwitchCallback(22, SeiReader(outputs)).onTimestamp(7, ParsableBuffer(messages))
        val reader = SwitchCallback(0, SeiReader(outputs))
        // Kind 0 reads a bare cc_data block: flags 0x42 give two triples after the 0xFF em_data
        // byte, so the sample holds bytes 4 to 9.
        reader.onTimestamp(8, ParsableBuffer(bytes(0x42, 0xFF, 4, 5, 6, 7, 8, 9)))
        // Flags 0x01 lack the process bit 0x40, so nothing is added.
        reader.onTimestamp(9, ParsableBuffer(bytes(0x01, 0xFF, 4, 5, 6)))
        for (output in outputs) {
            assertEquals(listOf(7L to listOf<Byte>(1, 2, 3), 8L to listOf<Byte>(4, 5, 6, 7, 8, 9)), output.map { it.startTimeUs to it.data.toList() })
        }
    }

    @Test
    fun samplingPeriodsAreStoredAndReregistered() {
        // Only a gyroscope is added to the shadow manager.
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)!!
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        val plugin = SensorsPlugin(sensorManager)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {}

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        plugin.gyroscopeStreamHandler.sensorEventListener = listener
        // Kind 26 handles sampling-period calls whose argument is the raw period, not a map.
        val handler = SwitchCallback(26, plugin)
        val result = record<PlatformResult>()
        handler.onMethodCall(MethodCall("setGyroscopeSamplingPeriod", 20000), result)
        handler.onMethodCall(MethodCall("setAccelerationSamplingPeriod", 30000), result)
        // An unknown sensor method is answered with notImplemented.
        handler.onMethodCall(MethodCall("setProximitySamplingPeriod", 1), result)
        assertEquals(20000, plugin.gyroscopeStreamHandler.samplingPeriod)
        assertEquals(30000, plugin.accelerometerStreamHandler.samplingPeriod)
        // After its period changes, the gyroscope listener is registered with the manager.
        assertTrue(shadowOf(sensorManager).hasListener(listener))
        assertEquals(listOf("success" to null, "success" to null, "notImplemented" to null), calls)
    }

    @Test
    fun prefetchWarmsPausesAndClearsByScope() {
        // Runs each task inline, so every call has finished and answered when it returns.
        val handler = PrefetchHandler { it.run() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            // /cancel stands for a pause that comes while the body is read
            if (exchange.requestURI.path == "/cancel") handler.currentJob!!.cancelled = true
            // The body echoes the X-Key request header, or "null" when the header is absent.
            val body = "${exchange.requestHeaders.getFirst("X-Key")}".toByteArray()
            // /moved answers 300, which is outside 200..299.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/moved") 300 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/"
        val previous = WarmupJob("s", url, emptyMap<Any, Any>())
        // A job already running in scope s, which the next warm is expected to cancel.
        handler.currentJob = previous
        val prefetch = SwitchCallback(0, handler)
        val result = record<PlatformResult>()
        fun call(method: String, vararg arguments: Pair<String, Any>) = prefetch.onMethodCall(MethodCall(method, mapOf(*arguments)), result)
        call("warm", "scope" to "s", "url" to url, "headers" to mapOf("X-Key" to "v"))
        assertTrue(previous.cancelled)
        // The job is cancelled during its request, so the body is dropped and the result is false.
        call("warm", "scope" to "s", "url" to url + "cancel")
        // The 300 answer gives false and stores nothing.
        call("warm", "scope" to "s", "url" to url + "moved")
        server.stop(0)
        assertEquals(setOf(url), handler.warmed["s"]!!.keys)
        assertEquals("v", String(handler.warmed["s"]!![url]!!))
        // Pausing another scope leaves the current scope s job running.
        call("pause", "scope" to "t")
        assertFalse(handler.currentJob!!.cancelled)
        call("pause", "scope" to "s")
        assertTrue(handler.currentJob!!.cancelled)
        call("clear", "scope" to "s")
        assertNull(handler.warmed["s"])
        // With the server stopped, these two warms both answer false, and so does a pause without
        // a scope.
        call("warm", "scope" to "s!", "url" to url)
        call("warm", "scope" to "s", "url" to "ftp://host/")
        call("pause")
        call("other", "scope" to "s")
        // Warms answer true or false, pause and clear answer null, and an unknown method gets
        // notImplemented.
        assertEquals(
            listOf(true, false, false, null, null, null, false, false, false).map { "success" to it } + ("notImplemented" to null),
            calls,
        )
    }
}
