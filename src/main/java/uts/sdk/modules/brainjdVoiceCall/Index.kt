/*
 * Runs a two-way PCM voice pipeline on Android and exposes it to JavaScript through the ...ByJs
 * wrappers. initialize fixes the audio format in top-level variables and builds an AudioRecord
 * with optional echo, noise and gain effects on its session, plus an AudioTrack, both set up for
 * voice communication. start must follow it and launches a capture thread and a playback thread.
 * stop ends them and releases everything, so initialize must run again before the next start.
 * Incoming base64 frames go through feedPlayback into a concurrent queue that the playback thread
 * writes to the track, while the AtomicBoolean running keeps both threads alive and volume levels
 * are posted to the main thread.
 */
package uts.sdk.modules.brainjdVoiceCall

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.compareTo
import io.dcloud.uts.console

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmField

/// 当前配置（initialize 后固定）
var sampleRate = 16000

/**
 * A channel count of 1 selects mono masks for both recording and playback; any other value selects
 * stereo.
 */
var channels = 1

var frameMs = 60

var format = "pcm"

/**
 * Bytes per frame, recomputed by initialize from rate, duration and channels; 1920 matches the
 * defaults of 16000 Hz, 60 ms and mono.
 */
var frameBytes = 1920

var useAec = true

/// 运行态
var audioRecord: AudioRecord? = null

var audioTrack: AudioTrack? = null

var captureThread: Thread? = null

var playbackThread: Thread? = null

/**
 * Shared run flag: start sets it with compare-and-set, stop clears it, and both worker loops keep
 * going only while it is true.
 */
val running = AtomicBoolean(false)

@JvmField
var muted = false

/**
 * Filled by feedPlayback on the caller's thread and drained by the playback thread; the concurrent
 * queue lets both use it without locks.
 */
val playQueue = ConcurrentLinkedQueue<ByteArray>()

/// 回调
var onFrameCb: ((String) -> Unit)? = null

var onErrorCb: ((CallError) -> Unit)? = null

var onVolumeCb: ((Number) -> Unit)? = null

var onStateCb: ((String) -> Unit)? = null

var mainHandler: Handler? = null

var dbgCaptureCnt = 0

/// 音频效果器句柄（可空）
var aec: AcousticEchoCanceler? = null

var ns: NoiseSuppressor? = null

var agc: AutomaticGainControl? = null

fun appContext(): Context {
    return UTSAndroid.getAppContext()!!;
}

fun callError(code: String, message: String): CallError {
    return CallError(code, message)
}

fun isSupported(): Boolean {
    return try {
        // Probes the default 16 kHz mono 16-bit format; a non-positive result or any exception
        // means capture is treated as unavailable.
        AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
    } catch (_: Throwable) {
        false;
    }
}

fun initialize(config: CallAudioConfig): Boolean {
    // Each numeric setting falls back to its default when it is zero or negative.
    sampleRate = if (config.sampleRate > 0) config.sampleRate.toInt() else 16000;
    channels = if (config.channels > 0) config.channels.toInt() else 1;
    frameMs = if (config.frameMs > 0) config.frameMs.toInt() else 60;
    // Any format other than exactly "pcm" becomes "opus", for which encodeFrame and decodeFrame
    // return null.
    format = if (config.format == "pcm") "pcm" else "opus";
    useAec = config.aec;
    // The integer math runs left to right: 16000 * 60 / 1000 = 960 samples, times 2 bytes times 1
    // channel = 1920; at 22050 Hz and 10 ms the division truncates 220.5 to 220 samples.
    frameBytes = sampleRate * frameMs / 1000 * 2 * channels; // PCM_16BIT

    val channelInMask = if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO;
    // A repeated initialize releases what the previous one built before replacing it.
    releaseAll();
    return try {
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, channelInMask, AudioFormat.ENCODING_PCM_16BIT);
        if (minBuf <= 0) {
            // Errors here go to the callback saved by the latest start; before any start it is
            // null and the report is skipped.
            onErrorCb?.invoke(callError("AUDIO_INIT_FAILED", "getMinBufferSize failed"));
            return false;
        }
        // Keeps at least four frames of buffer, e.g. 4 * 1920 = 7680 bytes when the platform
        // minimum is smaller.
        val bufSize = maxOf(minBuf, frameBytes * 4);
        val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, channelInMask, AudioFormat.ENCODING_PCM_16BIT, bufSize);
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            onErrorCb?.invoke(callError("AUDIO_INIT_FAILED", "AudioRecord not initialized"));
            rec.release();
            return false;
        }
        audioRecord = rec;

        if (useAec) {
            // The effects attach to the recorder's session, so they act on captured audio; each
            // one is created only if the device reports it available and is released in
            // releaseAll.
            val sid = rec.audioSessionId;
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(sid);
                aec?.setEnabled(true);
            }
            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(sid);
                ns?.setEnabled(true);
            }
            if (AutomaticGainControl.isAvailable()) {
                agc = AutomaticGainControl.create(sid);
                agc?.setEnabled(true);
            }
        }

        val channelOutMask = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO;
        val trkMinBuf = AudioTrack.getMinBufferSize(sampleRate, channelOutMask, AudioFormat.ENCODING_PCM_16BIT);
        if (trkMinBuf <= 0) {
            onErrorCb?.invoke(callError("AUDIO_INIT_FAILED", "AudioTrack getMinBufferSize failed"));
            // The recorder and any effects already exist at this point, so they are released
            // before returning false.
            releaseAll();
            return false;
        }
        val attr = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        val fmt = AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(channelOutMask).build();
        audioTrack = AudioTrack(attr, fmt, maxOf(trkMinBuf, frameBytes * 4), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        // Routing runs last, after both streams exist; it also switches the audio mode to
        // communication.
        applySpeaker(config.speaker);
        true;
    } catch (e: Throwable) {
        onErrorCb?.invoke(callError("AUDIO_INIT_FAILED", e.toString()));
        releaseAll();
        false;
    }
}

fun start(onFrame: (frameBase64: String) -> Unit, onError: (err: CallError) -> Unit) {
    onFrameCb = onFrame;
    onErrorCb = onError;
    // Callbacks are stored before the initialization checks, so even a start that fails replaces
    // the previous ones.
    mainHandler = Handler(Looper.getMainLooper());
    dbgCaptureCnt = 0;
    val rec = audioRecord ?: run {
        onError(callError("AUDIO_INIT_FAILED", "not initialized, call initialize() first"));
        return;
    };
    val trk = audioTrack ?: run {
        onError(callError("AUDIO_INIT_FAILED", "not initialized, call initialize() first"));
        return;
    };
    // A second start while already running returns silently, which keeps a single pair of worker
    // threads.
    if (!running.compareAndSet(false, true)) return;
    console.log("[voice-call] start(): frameBytes=" + frameBytes + " format=" + format + " sampleRate=" + sampleRate);

    try {
        // Playback starts before recording; if either call throws, the flag is reset so a later
        // start can try again.
        trk.play();
        rec.startRecording();
    } catch (e: Throwable) {
        running.set(false);
        onError(callError("AUDIO_INIT_FAILED", "start failed: " + e));
        return;
    }

    captureThread = Thread(CaptureLoop());
    captureThread?.start();
    playbackThread = Thread(PlaybackLoop());
    playbackThread?.start();
    // onStateCb is whatever onState last set; stop does not clear it.
    onStateCb?.invoke("started");
}

fun stop() {
    // Clearing the flag first lets both loops see it and leave their while loops. The threads are
    // joined before the recorder and track they use are released.
    running.set(false);
    try { audioRecord?.stop(); } catch (_: Throwable) {}
    try { audioTrack?.pause(); } catch (_: Throwable) {}
    try { audioTrack?.flush(); } catch (_: Throwable) {}
    try { captureThread?.join(1000); } catch (_: Throwable) {}
    try { playbackThread?.join(1000); } catch (_: Throwable) {}
    captureThread = null;
    playbackThread = null;
    // Frames that were queued but not yet played are dropped so they cannot carry over into the
    // next session.
    playQueue.clear();
    releaseAll();
    // Undoes applySpeaker by clearing the speaker route and returning the mode to normal.
    resetAudioRoute();
    onStateCb?.invoke("stopped");
}

fun feedPlayback(frameBase64: String) {
    // Frames that arrive while stopped, and empty strings, are ignored; malformed base64 is
    // swallowed by the catch.
    if (!running.get() || frameBase64.isEmpty()) return;
    try {
        val bytes = android.util.Base64.decode(frameBase64, android.util.Base64.NO_WRAP);
        val pcm = decodeFrame(bytes);
        if (pcm != null) playQueue.add(pcm);
    } catch (_: Throwable) {}
}

fun setMuted(m: Boolean) {
    // Only stores the flag; the audio streams are not touched here.
    muted = m;
}

fun setSpeaker(on: Boolean) {
    applySpeaker(on);
    onStateCb?.invoke("routeChanged");
}

fun onVolume(cb: (level: Number) -> Unit) {
    onVolumeCb = cb;
}

fun onState(cb: (state: String) -> Unit) {
    onStateCb = cb;
}

/// === 内部编解码 ===
///
/// 仅支持 PCM 透传；其它格式返回 null。

fun encodeFrame(pcm: ByteArray, len: Int): ByteArray? {
    if (format == "pcm") {
        // A fully used buffer is returned as is; otherwise only the first len bytes are copied
        // into a new array.
        if (len == pcm.size) return pcm;
        val out = ByteArray(len);
        System.arraycopy(pcm, 0, out, 0, len);
        return out;
    }
    return null;
}

fun decodeFrame(pkt: ByteArray): ByteArray? {
    // PCM packets pass through unchanged, so the decoded array itself is what gets queued for
    // playback.
    if (format == "pcm") return pkt;
    return null;
}

/// === 内部工具 ===

fun applySpeaker(on: Boolean) {
    try {
        val am = appContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager;
        // The mode is set to communication on every call, including when the speaker is being
        // turned off.
        am.mode = AudioManager.MODE_IN_COMMUNICATION;
        val sdk = android.os.Build.VERSION.SDK_INT;
        // From API level 31, routing goes through the communication device; if no built-in speaker
        // is listed, the route is left as it was.
        if (sdk >= 31) {
            if (!on) {
                am.clearCommunicationDevice();
                return;
            }
            for (d in am.getAvailableCommunicationDevices()) {
                if (d.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    am.setCommunicationDevice(d);
                    return;
                }
            }
        } else {
            // Older API levels use the speakerphone flag instead.
            am.isSpeakerphoneOn = on;
        }
    } catch (e: Throwable) {}
}

fun resetAudioRoute() {
    try {
        val am = appContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager;
        val sdk = android.os.Build.VERSION.SDK_INT;
        try {
            // The route reset has its own catch so that the mode is still restored to normal if it
            // throws.
            if (sdk >= 31) am.clearCommunicationDevice();
            else am.isSpeakerphoneOn = false;
        } catch (_: Throwable) {}
        am.mode = AudioManager.MODE_NORMAL;
    } catch (e: Throwable) {}
}

fun reportVolume(buf: ByteArray, len: Int) {
    if (onVolumeCb == null) return;
    // 简化：取 16-bit signed little-endian RMS（每 4 个采样取 1 个）
    var sum = 0.0;
    var count = 0;
    var i = 0;
    while (i + 1 < len) {
        // The low byte is masked to unsigned and the high byte keeps its sign, giving a signed
        // 16-bit value; bytes 0x00, 0x80 give -32768.
        val s = (buf[i].toInt() and 0xff) or (buf[i + 1].toInt() shl 8);
        sum += s.toDouble() * s.toDouble();
        count++;
        // Stepping 8 bytes samples every fourth 16-bit value: a 1920-byte buffer reads offsets 0,
        // 8, ..., 1912, which is 240 samples.
        i += 8;
    }
    if (count == 0) return;
    // RMS is divided by 32768 to give a level from 0 to 1; a constant -32768 signal gives exactly
    // 1.0.
    var rms = Math.sqrt(sum / count) / 32768.0;
    if (rms > 1.0) rms = 1.0;
    // With no handler, as before any start, no level is emitted; otherwise the callback runs on
    // the main thread through VolumeEmit.
    val handler = mainHandler ?: return;
    val emit = VolumeEmit();
    emit.level = rms;
    handler.post(emit);
}

/**
 * Releases the effects first, then the recorder and the track, each in its own try so one failure
 * does not skip the rest; nulling the fields makes start report not initialized.
 */
fun releaseAll() {
    try { aec?.release(); } catch (_: Throwable) {}
    try { ns?.release(); } catch (_: Throwable) {}
    try { agc?.release(); } catch (_: Throwable) {}
    try { audioRecord?.release(); } catch (_: Throwable) {}
    try { audioTrack?.release(); } catch (_: Throwable) {}
    aec = null;
    ns = null;
    agc = null;
    audioRecord = null;
    audioTrack = null;
}

/// === 供 JS 调用的包装函数 ===
fun isSupportedByJs(): Boolean {
    return isSupported();
}

fun initializeByJs(config: CallAudioConfigJSONObject): Boolean {
    // Copies the JSON fields into a CallAudioConfig in constructor order.
    return initialize(CallAudioConfig(config.sampleRate, config.channels, config.frameMs, config.jitterMs, config.format, config.aec, config.speaker));
}

fun startByJs(onFrame: UTSCallback, onError: UTSCallback) {
    // The Kotlin wrapper is cached in fnJS, so repeated calls with the same callback object reuse
    // one function; the cast relies on fnJS holding a function of that shape.
    if (onFrame.fnJS == null) {
        val wrapped: (String) -> Unit = { onFrame.invoke(it) };
        onFrame.fnJS = wrapped;
    }
    val onFrameFn = onFrame.fnJS as (frameBase64: String) -> Unit;
    if (onError.fnJS == null) {
        val wrapped: (CallError) -> Unit = { onError.invoke(it) };
        onError.fnJS = wrapped;
    }
    val onErrorFn = onError.fnJS as (err: CallError) -> Unit;
    start(onFrameFn, onErrorFn);
}

fun stopByJs() {
    stop();
}

fun feedPlaybackByJs(frameBase64: String) {
    feedPlayback(frameBase64);
}

fun setMutedByJs(m: Boolean) {
    setMuted(m);
}

fun setSpeakerByJs(on: Boolean) {
    setSpeaker(on);
}

fun onVolumeByJs(cb: UTSCallback) {
    // Caches the wrapper in fnJS in the same way as startByJs.
    if (cb.fnJS == null) {
        val wrapped: (Number) -> Unit = { cb.invoke(it) };
        cb.fnJS = wrapped;
    }
    val fn = cb.fnJS as (level: Number) -> Unit;
    onVolume(fn);
}

fun onStateByJs(cb: UTSCallback) {
    if (cb.fnJS == null) {
        val wrapped: (String) -> Unit = { cb.invoke(it) };
        cb.fnJS = wrapped;
    }
    val fn = cb.fnJS as (state: String) -> Unit;
    onState(fn);
}
