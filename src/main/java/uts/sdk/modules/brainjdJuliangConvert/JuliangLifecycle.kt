/*
 * Supplied to BDConvertConfig by start, each override only writes a log line: init success and
 * sent events via console.log, and init failure, send failure and other errors via console.warn
 * with the reason code and the throwable's message, or null when none is given.
 */
package uts.sdk.modules.brainjdJuliangConvert

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback

import io.dcloud.uts.console

/**
 * SDK 生命周期回调——做日志打印。
 */
class JuliangLifecycle : BDConvertLifecycleCallback {
  override fun onInitSuccess() {
    console.log("[juliang] SDK 初始化成功")
  }
  override fun onInitFailure(reason: Int, throwable: Throwable?) {
    console.warn("[juliang] SDK 初始化失败 reason=" + reason, throwable?.message)
  }
  override fun onEventSendSuccess(eventName: String, requestId: String) {
    console.log("[juliang] 事件已发送:", eventName, requestId)
  }
  override fun onEventSendFailure(eventName: String, reason: Int, requestId: String, throwable: Throwable?) {
    console.warn("[juliang] 事件发送失败:", eventName, "reason=" + reason, requestId, throwable?.message)
  }
  override fun onOtherError(reason: Int, throwable: Throwable?) {
    console.warn("[juliang] SDK 非中断错误 reason=" + reason, throwable?.message)
  }
}
