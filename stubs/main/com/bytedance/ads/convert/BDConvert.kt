// Stand-in for the ad-conversion SDK (com.bytedance.ads.convert), an ad service that is not rebuilt:
// init keeps the config and reports success; ConvertReportHelper prints each event it would send.
package com.bytedance.ads.convert

import android.app.Activity
import android.content.Context
import com.bytedance.ads.convert.config.BDConvertConfig

object BDConvert {
    var config: BDConvertConfig? = null
        private set

    @JvmStatic
    fun init(context: Context, config: BDConvertConfig, activity: Activity) {
        this.config = config
        config.lifecycleCallback?.onInitSuccess()
    }
}
