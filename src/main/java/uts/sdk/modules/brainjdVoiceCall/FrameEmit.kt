package uts.sdk.modules.brainjdVoiceCall

/** 在主线程把一帧 Base64 数据交给帧回调 */
open class FrameEmit : Runnable {
	var b64: String = ""
	/**
	 * The callback is read when this runs; if it is null then, the frame is dropped.
	 */
	override fun run() { onFrameCb?.invoke(b64) }
}
