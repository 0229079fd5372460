package uts.sdk.modules.brainjdVoiceCall

/// 音量回调 runnable（设置 level 后在 mainHandler 上执行）
open class VolumeEmit : Runnable {
    var level: Number = 0

    /**
     * Reads the current callback when run on the main thread, not when posted.
     */
    override fun run() {
        onVolumeCb?.invoke(level);
    }
}
