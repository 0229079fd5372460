/*
 * Tests the voice call module on Robolectric's audio shadows. The shadow microphone mic returns a
 * fixed sample at real-time pace, and listener keeps each buffer the module writes to an
 * AudioTrack. Capture and playback run on their own threads, while frame, volume and state
 * callbacks reach the test through the main looper, which pumpUntil keeps idling. setUp registers
 * the state and volume callbacks before any start; tearDown stops the call, unmutes and joins the
 * threads so none runs into the next test.
 */
package uts.sdk.modules

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import uts.sdk.modules.brainjdVoiceCall.CallAudioConfigJSONObject
import uts.sdk.modules.brainjdVoiceCall.CallError
import uts.sdk.modules.brainjdVoiceCall.captureThread
import uts.sdk.modules.brainjdVoiceCall.feedPlaybackByJs
import uts.sdk.modules.brainjdVoiceCall.initializeByJs
import uts.sdk.modules.brainjdVoiceCall.isSupportedByJs
import uts.sdk.modules.brainjdVoiceCall.onStateByJs
import uts.sdk.modules.brainjdVoiceCall.onVolumeByJs
import uts.sdk.modules.brainjdVoiceCall.playbackThread
import uts.sdk.modules.brainjdVoiceCall.setMutedByJs
import uts.sdk.modules.brainjdVoiceCall.setSpeakerByJs
import uts.sdk.modules.brainjdVoiceCall.startByJs
import uts.sdk.modules.brainjdVoiceCall.stopByJs

@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(AudioManager::class.java)!!
    private val frames = ArrayList<String>()
    private val levels = ArrayList<Any?>()
    private val states = ArrayList<Any?>()
    private val errors = ArrayList<CallError>()
    /**
     * Written from the module's audio threads and read by the test thread, hence the thread-safe
     * types.
     */
    private val played = CopyOnWriteArrayList<ByteArray>()
    private val reads = AtomicInteger()
    @Volatile private var record: AudioRecord? = null
    @Volatile private var track: AudioTrack? = null
    private val onFrame = UTSCallback { frames.add(it[0] as String) }
    private val onError = UTSCallback { errors.add(it[0] as CallError) }
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { t, data, _ -> track = t; played.add(data) }
    // The microphone hears a constant sample of 16384 (little-endian), one frame per frame's duration (16 kHz mono).
    private val mic = object : ShadowAudioRecord.AudioRecordSource {
        // 32 bytes are one millisecond at 16 kHz mono 16-bit, so a 640-byte read sleeps 20 ms, as
        // long as recording it would take.
        override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size / 32L)
            // Each sample is 0x4000 little-endian: low byte 0, high byte 0x40.
            for (i in off until off + size step 2) { b[i] = 0; b[i + 1] = 0x40 }
            reads.incrementAndGet()
            return size
        }
    }
    /**
     * 20 ms at 16 kHz mono 16-bit is 320 samples, 640 bytes, as mic fills them.
     */
    private val micFrame = ByteArray(640) { if (it % 2 == 0) 0 else 0x40 }

    @Before
    fun setUp() {
        UTSAndroid.context = app
        // Keeps the AudioRecord the module opened, so the test can check that it was released.
        ShadowAudioRecord.setSourceProvider { record = it; mic }
        ShadowAudioTrack.addAudioDataListener(listener)
        onStateByJs(UTSCallback { states.add(it[0]) })
        onVolumeByJs(UTSCallback { levels.add(it[0]) })
    }

    @After
    fun tearDown() {
        // The thread globals are read before stopByJs so the joins wait on this test's threads,
        // each for at most 2 s.
        val threads = listOf(captureThread, playbackThread)
        stopByJs()
        // The mute setting is module state and would otherwise carry into the next test.
        setMutedByJs(false)
        threads.forEach { it?.join(2000) }
        ShadowAudioTrack.removeAudioDataListener(listener)
    }

    private fun config(rate: Int, ch: Int, ms: Int) = CallAudioConfigJSONObject().apply {
        sampleRate = rate; channels = ch; frameMs = ms; jitterMs = 120; format = "pcm"
    }

    private fun start() {
        assertTrue(initializeByJs(config(16000, 1, 20)))
        startByJs(onFrame, onError)
    }

    // The app's event loop: runs what the module posted to the main looper until cond holds.
    private fun pumpUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            // Fails with "timed out" after 5 real seconds.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    // Every iteration of the capture loop begun before now has ended (and posted) after two more reads.
    private fun awaitReads() { val n = reads.get() + 2; pumpUntil { reads.get() >= n } }

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    @Test
    fun isSupported() {
        assertTrue(isSupportedByJs())
    }

    @Test
    fun startSendsMicrophoneFramesAndVolume() {
        start()
        pumpUntil { frames.size >= 2 && levels.isNotEmpty() }
        assertEquals(listOf("started"), states)
        frames.forEach { assertEquals(b64(micFrame), it) }
        // A constant 16384 out of 32768 gives the level 0.5.
        levels.forEach { assertEquals(0.5, it as Double, 0.0) }
        assertTrue(errors.isEmpty())
    }

    @Test
    fun mutedSendsNoFramesOrLevels() {
        start()
        pumpUntil { frames.isNotEmpty() }
        setMutedByJs(true)
        // Reads begun before the mute may still post a frame, so two more reads pass before
        // clearing, then two more and a final idle show that nothing new arrives.
        awaitReads()
        frames.clear(); levels.clear()
        awaitReads()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(frames.isEmpty())
        assertTrue(levels.isEmpty())
        setMutedByJs(false)
        pumpUntil { frames.isNotEmpty() && levels.isNotEmpty() }
    }

    @Test
    fun feedPlaybackReachesTrackAndStopReleasesAll() {
        start()
        val pcm = ByteArray(640) { it.toByte() }
        feedPlaybackByJs(b64(pcm))
        // record being set shows that capture has opened the microphone too.
        pumpUntil { played.isNotEmpty() && record != null }
        assertArrayEquals(pcm, played.single())
        // The call puts the audio manager in communication mode; stopByJs returns it to normal and
        // releases both record and track.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        stopByJs()
        assertEquals(listOf("started", "stopped"), states)
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record!!.state)
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track!!.state)
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    }

    @Test
    fun setSpeakerRoutesToBuiltInSpeaker() {
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        // The speaker must be listed as a communication device before setSpeakerByJs can select
        // it.
        shadowOf(audioManager).addAvailableCommunicationDevice(speaker, false)
        start()
        setSpeakerByJs(true)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audioManager.communicationDevice?.type)
        assertEquals(listOf("started", "routeChanged"), states)
    }

    @Test
    fun errorPaths() {
        // Starting before initializeByJs reports AUDIO_INIT_FAILED.
        startByJs(onFrame, onError)
        assertEquals("AUDIO_INIT_FAILED", errors.single().code)
        assertTrue(errors.single().message.isNotEmpty())
        // Zero or negative values fall back to 16000 Hz, mono, 60 ms.
        assertTrue(initializeByJs(config(0, -1, 0)))
        // Fed before start and never played: the only buffer played is marker.
        feedPlaybackByJs(b64(ByteArray(8)))
        startByJs(onFrame, onError)
        // "A" is not valid base64; it is dropped and no error is reported.
        feedPlaybackByJs("A")
        val marker = ByteArray(4) { 7 }
        feedPlaybackByJs(b64(marker))
        pumpUntil { played.isNotEmpty() && frames.isNotEmpty() }
        assertArrayEquals(marker, played.single())
        // The fallback frame is 60 ms at 16000 Hz mono: 960 samples, 1920 bytes.
        assertEquals(1920, Base64.getDecoder().decode(frames[0]).size)
        // The only error is the AUDIO_INIT_FAILED from the first start.
        assertEquals(1, errors.size)
    }
}
