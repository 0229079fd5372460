package uts.sdk.modules.brainjdOaid

import com.github.gzuliyujiang.oaid.DeviceID
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.setTimeout
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.console

/** OAID 获取的硬超时（毫秒）：SDK 不回调时按空值继续。 */
val OAID_TIMEOUT_MS: Number = 8000

/** 内存级缓存：同一会话取到非空值后直接复用 */
var cachedOaid = ""

/** 是否已 resolve（防重复 settle） */
var settled = true

/** 当前挂起的回调，待 resolve 时调用 */
var pendingCallback: ((String) -> Unit)? = null

/** 当前挂起请求的硬超时定时器，settle 时清除 */
var timeoutTimer: Number = -1

/** 统一收口：只执行一次回调，可被重复触发而无害 */
fun finish(oaid: String) {
	// Settled starts true, so finish does nothing until getOaid clears it; any later timeout or
	// SDK result is ignored.
	if (settled) return
	settled = true
	// The timer is cleared so that it cannot settle a later call early.
	clearTimeout(timeoutTimer)
	val cb = pendingCallback
	// Cleared before invoking, so a callback that calls getOaid again keeps its new pending
	// callback.
	pendingCallback = null
	cb?.invoke(oaid)
}

/**
 * 当前设备是否支持 OAID；调用异常时返回 false。
 */
fun isOaidSupported(): Boolean {
	return try {
		DeviceID.supportedOAID(UTSAndroid.getAppContext())
	} catch (e: Throwable) {
		false
	}
}

/**
 * 获取 OAID。
 * 异步返回：失败/超时一律回调空字符串。
 * 同一会话重复调用直接返回内存缓存。
 */
fun getOaid(callback: (String) -> Unit) {
	// Empty results are never cached, so after a failure the next call tries again.
	if (cachedOaid.length > 0) {
		callback(cachedOaid)
		return
	}
	if (!settled) {
		// 已有一次在等中：不并发发起，直接返回空，避免多回调互相覆盖
		callback("")
		return
	}
	// Cleared before the timer and SDK call start; otherwise a finish that runs immediately would
	// be dropped.
	settled = false
	pendingCallback = callback
	// 硬超时：保证无论 SDK 异步回调如何都不悬挂
	timeoutTimer = setTimeout({
		console.log("[oaid] 获取超时，按空值继续")
		finish("")
	}, OAID_TIMEOUT_MS)
	try {
		val ctx = UTSAndroid.getAppContext()
		console.log("[oaid] 开始获取，本机支持 OAID =", DeviceID.supportedOAID(ctx))
		// 结果经 OaidGetter 回调收口
		DeviceID.getOAID(ctx, OaidGetter())
	} catch (e: Throwable) {
		console.log("[oaid] 调用异常，按空值继续:", e)
		finish("")
	}
}

// ===== 供 JS 调用的入口 =====

/** 是否支持 OAID（JS 入口） */
fun isOaidSupportedByJs(): Boolean {
	return isOaidSupported()
}

/**
 * 获取 OAID（JS 入口），结果经 callback 返回。
 * 首次调用时为 callback 绑定原生回调并复用。
 */
fun getOaidByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(oaid: String) { callback.invoke(oaid) }
	}
	getOaid(callback.fnJS as (String) -> Unit)
}
