/*
 * Turns the OAID library's success or error callback into one call to finish, which hands the
 * value to the callback that getOaid left pending.
 */
package uts.sdk.modules.brainjdOaid

import com.github.gzuliyujiang.oaid.IGetter
import io.dcloud.uts.console

/**
 * OAID 获取回调。
 * 统一在 [IGetter.onOAIDGetComplete]/[IGetter.onOAIDGetError] 收敛结果：
 * - 成功：onOAIDGetComplete(value) 拿到 OAID，非空时写入缓存
 * - 失败：onOAIDGetError(error)，结果为空
 */
open class OaidGetter : IGetter {

	override fun onOAIDGetComplete(result: String) {
		// An empty result leaves the cache alone. A value that comes after a timeout is still
		// cached, so the next getOaid returns it at once.
		if (result.isNotEmpty()) {
			cachedOaid = result
		}
		console.log("[oaid] 获取成功，长度=", cachedOaid.length)
		finish(cachedOaid)
	}

	override fun onOAIDGetError(error: Exception) {
		// 失败：按空值返回，不抛错
		console.log("[oaid] 获取失败，按空值继续:", error.message)
		finish("")
	}
}
