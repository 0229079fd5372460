package uts.sdk.modules.brainjdVoiceCall

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 通话错误：错误码（如 AUDIO_INIT_FAILED）与说明，经 onError 交给 JS。
 */
open class CallError(
	@JsonNotNull var code: String,
	@JsonNotNull var message: String,
) : UTSObject()
