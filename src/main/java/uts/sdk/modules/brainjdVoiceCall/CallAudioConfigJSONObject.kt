/*
 * Holds audio settings taken from a JSON argument. Reading one of the five lateinit fields before
 * it is set throws, while aec and speaker fall back to false.
 */
package uts.sdk.modules.brainjdVoiceCall

import io.dcloud.uts.UTSJSONObject

/** JSON 入参侧的音频参数：前五项必填，aec/speaker 默认 false */
open class CallAudioConfigJSONObject : UTSJSONObject() {
	lateinit var sampleRate: Number; lateinit var channels: Number; lateinit var frameMs: Number
	lateinit var jitterMs: Number;  lateinit var format: String
	// 回声消除与扬声器开关，默认 false
	var aec: Boolean = false; var speaker: Boolean = false
}
