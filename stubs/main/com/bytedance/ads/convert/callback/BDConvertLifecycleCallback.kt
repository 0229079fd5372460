// Stand-in for the ad-conversion SDK's lifecycle callback (see BDConvert).
package com.bytedance.ads.convert.callback

interface BDConvertLifecycleCallback {
    fun onInitSuccess()
    fun onInitFailure(reason: Int, throwable: Throwable?)
    fun onEventSendSuccess(eventName: String, requestId: String)
    fun onEventSendFailure(eventName: String, reason: Int, requestId: String, throwable: Throwable?)
    fun onOtherError(reason: Int, throwable: Throwable?)
}
