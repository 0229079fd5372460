package uts.sdk.modules.brainjdVoiceCall

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 通话音频参数：采样率、声道数、帧时长、抖动缓冲时长、格式，
 * 以及回声消除与扬声器开关。
 */
open class CallAudioConfig(
	@JsonNotNull var sampleRate: Number,
	@JsonNotNull var channels: Number,
	@JsonNotNull var frameMs: Number,
	@JsonNotNull var jitterMs: Number,
	@JsonNotNull var format: String,
	@JsonNotNull var aec: Boolean = false, // 回声消除开关，默认关
	@JsonNotNull var speaker: Boolean = false, // 扬声器输出开关，默认关
) : UTSObject()
