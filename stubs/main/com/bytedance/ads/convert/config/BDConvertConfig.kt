// Stand-in for the ad-conversion SDK's config (see BDConvert).
package com.bytedance.ads.convert.config

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback

class BDConvertConfig {
    var autoSendLaunchEvent = false
    var enableLog = false
    var enableOAID = false
    var lifecycleCallback: BDConvertLifecycleCallback? = null
}
