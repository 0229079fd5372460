/*
 * Wraps the Convert SDK for Android as top-level functions that JS reaches through the ByJs
 * wrappers. start configures a BDConvertConfig and runs BDConvert.init, recording success in the
 * shared started flag; the register, purchase and generic event functions each check that flag and
 * drop their event until start has succeeded. The user-id, deep-link and IDFA functions have empty
 * bodies, getClickId returns an empty string, and getDeviceId and getPackageName read from the
 * application context.
 */
package uts.sdk.modules.brainjdJuliangConvert

import android.provider.Settings

import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import com.bytedance.ads.convert.event.ConvertReportHelper

import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div

import org.json.JSONObject

// 巨量广告 Convert SDK 的 Android UTS 包装。

// 是否已初始化（防重复 + 防事件丢失）
var started: Boolean = false;

/**
 * Only checks for an application context; it says nothing about whether start has run.
 */
fun isAvailable(): Boolean {
	return UTSAndroid.getAppContext() != null;
}

// 已初始化或 Context/Activity 未就绪时返回 false。
fun start(userUniqueId: String, enableLog: Boolean): Boolean {
	if (started) {
		console.log("[juliang] 已初始化过，跳过");
		return false;
	}
	// BDConvert.init takes both the application context and the uni activity, so either being null
	// stops initialisation.
	val appContext = UTSAndroid.getAppContext();
	val uniActivity = UTSAndroid.getUniActivity();
	if (appContext == null || uniActivity == null) {
		console.warn("[juliang] Context/Activity 未就绪，跳过初始化");
		return false;
	}
	try {
		val config = BDConvertConfig();
		// The SDK is set to send the launch event itself and to use OAID, with log output
		// following the caller's enableLog.
		config.autoSendLaunchEvent = true;
		config.enableLog = enableLog;
		config.enableOAID = true;
		config.lifecycleCallback = JuliangLifecycle();
		BDConvert.init(appContext, config, uniActivity);
		// started is set only after init returns without throwing, so a failed attempt leaves it
		// false and start can be called again.
		started = true;
		return true;
	} catch (e: Throwable) {
		console.warn("[juliang] 初始化异常:", e);
		return false;
	}
}

// 空实现：不注册 ClientID
fun setUserUniqueId(userId: String) {
}

// 空实现
fun analyseDeeplink(openUrl: String) {
}

fun getClickId(): String {
	return "";
}

fun getDeviceId(): String {
	// A missing context, a null ANDROID_ID or any exception while reading it all give an empty
	// string.
	val appContext = UTSAndroid.getAppContext() ?: return "";
	try {
		val resolver = appContext.getContentResolver();
		return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) ?: ""
	} catch (e: Throwable) {
		console.warn("[juliang] 读取 ANDROID_ID 失败:", e);
		return "";
	}
}

fun getPackageName(): String {
	val appContext = UTSAndroid.getAppContext() ?: return "";
	return appContext.getPackageName();
}

// 注册事件
fun logRegister(method: String, success: Boolean) {
	// Events arriving before a successful start are logged and discarded, not queued for later.
	if (!started) {
		console.warn("[juliang] SDK 未初始化，丢弃注册事件");
		return;
	}
	ConvertReportHelper.onEventRegister(method, success);
}

// 付费事件
fun logPurchase(contentType: String, contentName: String, contentId: String, contentNumber: Number, paymentChannel: String, currency: String, success: Boolean, amountCents: Number) {
	if (!started) {
		console.warn("[juliang] SDK 未初始化，丢弃付费事件");
		return;
	}
	// 金额四舍五入到整元
	val amountYuan = Math.round(amountCents / 100);
	// 不足 1 元的正金额按 1 元上报
	val finalAmount: Number = if (amountYuan < 1 && amountCents > 0) {
		// Example: 40 cents gives Math.round(0.4) = 0, so it is sent as 1; zero or negative cents
		// keep the rounded value.
		1
	} else {
		amountYuan
	};
	// Example: 250 cents is 2.5, rounds to 3 and is sent as the Int 3; contentNumber is also
	// truncated to Int.
	ConvertReportHelper.onEventPurchase(contentType, contentName, contentId, contentNumber.toInt(), paymentChannel, currency, success, finalAmount.toInt());
}

// 通用事件上报
fun logEvent(eventName: String, params: UTSJSONObject) {
	if (!started) {
		console.warn("[juliang] SDK 未初始化，丢弃事件:", eventName);
		return;
	}
	// params go through the UTS JSON serialiser and are re-parsed into the org.json JSONObject
	// that onEventV3 accepts.
	val jsonObj = JSONObject(JSON.stringify(params));
	ConvertReportHelper.onEventV3(eventName, jsonObj);
}

// Android 端为空实现
fun enableIdfa(enable: Boolean) {
}

// 供 JS 调用的包装
fun isAvailableByJs(): Boolean {
	return isAvailable();
}
fun startByJs(userUniqueId: String, enableLog: Boolean): Boolean {
	return start(userUniqueId, enableLog);
}
fun setUserUniqueIdByJs(userId: String) {
	setUserUniqueId(userId);
}
fun analyseDeeplinkByJs(openUrl: String) {
	analyseDeeplink(openUrl);
}
fun getClickIdByJs(): String {
	return getClickId();
}
fun getDeviceIdByJs(): String {
	return getDeviceId();
}
fun getPackageNameByJs(): String {
	return getPackageName();
}
fun logRegisterByJs(method: String, success: Boolean) {
	logRegister(method, success);
}
fun logPurchaseByJs(contentType: String, contentName: String, contentId: String, contentNumber: Number, paymentChannel: String, currency: String, success: Boolean, amountCents: Number) {
	logPurchase(contentType, contentName, contentId, contentNumber, paymentChannel, currency, success, amountCents);
}
fun logEventByJs(eventName: String, params: UTSJSONObject) {
	logEvent(eventName, params);
}
fun enableIdfaByJs(enable: Boolean) {
	enableIdfa(enable);
}
