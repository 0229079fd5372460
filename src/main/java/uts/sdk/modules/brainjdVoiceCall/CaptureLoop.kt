package uts.sdk.modules.brainjdVoiceCall

import android.util.Base64
import io.dcloud.uts.console

/**
 * Runs on a background thread while running is true. Each pass reads one PCM frame from the shared
 * audioRecord into a reused buffer, reports its volume, and encodes it. A fresh FrameEmit then
 * posts it to mainHandler as Base64.
 */
open class CaptureLoop : Runnable {
	override fun run() {
		val buf = ByteArray(frameBytes)
		while (running.get()) {
			// Ends the loop once the recorder has been set to null.
			val record = audioRecord ?: break
			// 读取一帧 PCM；read<=0 时跳过本轮
			val n = record.read(buf, 0, frameBytes)
			dbgCaptureCnt++
			// 仅首帧及每 50 帧打一次日志
			if (dbgCaptureCnt == 1 || dbgCaptureCnt % 50 == 0) {
				console.log("[voice-call] capture #" + dbgCaptureCnt + " read=" + n + " muted=" + muted)
			}
			if (n <= 0) continue
			// 静音时不上报音量也不发送帧；否则编码后经主线程派发 Base64 帧
			if (!muted) { reportVolume(buf, n); val frame = encodeFrame(buf, n); if (frame != null && mainHandler != null) mainHandler!!.post(FrameEmit().also { it.b64 = Base64.encodeToString(frame, Base64.NO_WRAP) }) }
		}
	}
}
