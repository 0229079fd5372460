/*
 * Keeps an inert action-reporting interface. initSdk, start and logAction do nothing, isAvailable
 * returns false, and both JSON getters return "{}". Each ByJs function only forwards to its
 * namesake.
 */
package uts.sdk.modules.brainjdTencentAction

import io.dcloud.uts.UTSJSONObject

fun initSdk(_actionSetId: String, _secretKey: String) {}

fun start() {}

fun isAvailable(): Boolean {
    return false;
}
fun isAvailableByJs(): Boolean {
    return isAvailable();
}

fun initSdkByJs(_actionSetId: String, _secretKey: String) {
    initSdk(_actionSetId, _secretKey);
}

fun startByJs() {
    start();
}

fun logAction(_actionName: String, _actionParam: UTSJSONObject) {}

fun logActionByJs(_actionName: String, _actionParam: UTSJSONObject) {
    logAction(_actionName, _actionParam);
}

// 获取三方ID（当前返回空 JSON 对象）
fun getIdsJson(): String {
    return "{}";
}

fun getIdsJsonByJs(): String {
    return getIdsJson();
}

// 获取激活申明状态（当前返回空 JSON 对象）
fun activationStateJson(): String {
    return "{}";
}

fun activationStateJsonByJs(): String {
    return activationStateJson();
}
