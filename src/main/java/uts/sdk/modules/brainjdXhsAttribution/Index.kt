package uts.sdk.modules.brainjdXhsAttribution

import android.os.SystemClock
import io.dcloud.uts.UTSCallback

/**
 * The device's boot time in seconds: the wall clock now less the time since boot.
 */
fun getBootTimeSeconds(): Number = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000

fun getIdentifiers(
    onSuccess: (identifiers: XhsNativeIdentifiers) -> Unit,
    _onError: (err: String) -> Unit
) {
    // Always succeeds with an empty caid1Md5, so the error callback is never invoked.
    onSuccess(XhsNativeIdentifiers(""))
}

fun getBootTimeSecondsByJs(): Number = getBootTimeSeconds()

fun getIdentifiersByJs(
    onSuccess: UTSCallback,
    _onError: UTSCallback
) {
    // The bridging functions are cached on the callbacks and reused on later calls
    val successFn = onSuccess.fnJS ?: run {
        onSuccess.fnJS = fun(identifiers: XhsNativeIdentifiers) {
            onSuccess.invoke(identifiers)
        }
        onSuccess.fnJS
    }
    val errorFn = _onError.fnJS ?: run {
        _onError.fnJS = fun(err: String) {
            _onError.invoke(err)
        }
        _onError.fnJS
    }
    // These casts rely on fnJS holding the wrappers assigned above.
    getIdentifiers(
        successFn as (identifiers: XhsNativeIdentifiers) -> Unit,
        errorFn as (err: String) -> Unit
    )
}
