/*
 * Reports the alarm feature as unsupported on this platform: isSupported always returns false and
 * schedule immediately calls its callback with code "UNSUPPORTED". The ByJs functions forward
 * script calls to these two functions.
 */
package uts.sdk.modules.brainjdAlarmKit

import io.dcloud.uts.UTSCallback

fun isSupported(): Boolean {
	return false
}

fun schedule(_timestamp: Number, _title: String, _dismissText: String, callback: (code: String, message: String) -> Unit) {
	callback("UNSUPPORTED", "AlarmKit is only available on iOS 26 or later")
}

fun isSupportedByJs(): Boolean {
	return isSupported();
}

fun scheduleByJs(_timestamp: Number, _title: String, _dismissText: String, callback: UTSCallback) {
	// Reuse the wrapper cached on the callback, creating it on first use.
	schedule(_timestamp, _title, _dismissText, (callback.fnJS ?: run {
		callback.fnJS = fun(code: String, message: String) {
			callback.invoke(code, message);
		};
		callback.fnJS;
	}) as (code: String, message: String) -> Unit);
}
