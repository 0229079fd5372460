// Stand-in for the ad-conversion SDK's event reporting (see BDConvert): builds each event's
// parameters, prints them as the event sent, and reports the send to the lifecycle callback.
package com.bytedance.ads.convert.event

import com.bytedance.ads.convert.BDConvert
import org.json.JSONObject
import java.util.UUID

object ConvertReportHelper {
    @JvmStatic
    fun onEventRegister(method: String, isSuccess: Boolean) {
        onEventV3("register", JSONObject().put("method", method).put("is_success", isSuccess))
    }

    @JvmStatic
    fun onEventPurchase(contentType: String, contentName: String, contentId: String, contentNumber: Int,
                        paymentChannel: String, currency: String, isSuccess: Boolean, currencyAmount: Int) {
        onEventV3("purchase", JSONObject().put("content_type", contentType).put("content_name", contentName)
            .put("content_id", contentId).put("content_number", contentNumber).put("payment_channel", paymentChannel)
            .put("currency", currency).put("is_success", isSuccess).put("currency_amount", currencyAmount))
    }

    @JvmStatic
    fun onEventV3(eventName: String, params: JSONObject) {
        val requestId = UUID.randomUUID().toString()
        println("[convert] event " + eventName + " " + params)
        BDConvert.config?.lifecycleCallback?.onEventSendSuccess(eventName, requestId)
    }
}
