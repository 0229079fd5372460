/*
 * Gives the system navigation bar a fixed day or night color and sets whether its icons are dark
 * or light. setSystemNavigationBarTheme takes the current activity, reduces the theme to night or
 * day, and posts an ApplyNavigationBarThemeTask to the UI thread. That task then runs
 * applyNavigationBarTheme on the activity's window.
 */
package uts.sdk.modules.brainjdSystemUi

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager

import io.dcloud.uts.UTSAndroid

val DAY_NAVIGATION_BAR_COLOR = "#F3EADF";
val NIGHT_NAVIGATION_BAR_COLOR = "#131721";

/** 让 Android 系统底部导航栏与 App 主题保持一致。 */
fun applyNavigationBarTheme(window: Window, theme: String) {
	val isNight = theme == "night";
	val navigationBarColor = if (isNight)
		NIGHT_NAVIGATION_BAR_COLOR
	else DAY_NAVIGATION_BAR_COLOR;

	// The translucent flag is cleared and bar-background drawing is enabled, so the window paints
	// navigationBarColor itself.
	window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	window.navigationBarColor = Color.parseColor(navigationBarColor);

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		window.setNavigationBarContrastEnforced(false);
	}

	// On API 30 and above, only the light-navigation-bar bit is set or cleared through the insets
	// controller. The return skips the older flag path below.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		val insetsController = window.insetsController;
		if (insetsController != null) {
			insetsController.setSystemBarsAppearance(
				if (isNight) 0 else WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
				WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
			);
		}
		return;
	}

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		val decorView = window.decorView;
		val systemUiVisibility = decorView.systemUiVisibility;
		// Only the light-navigation-bar bit changes, and all other visibility flags stay as they
		// were. Below API 26, only the color is applied.
		decorView.systemUiVisibility = if (isNight)
			systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
		else systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
	}
}

/**
 * 在 UI 线程把主题应用到当前 Activity 的 Window；非 night 一律按 day 处理。
 */
fun setSystemNavigationBarTheme(theme: String): Boolean {
	try {
		val activity = UTSAndroid.getUniActivity();
		if (activity == null) {
			return false;
		}

		// The match is exact, so "Night" or "" both become day.
		val normalizedTheme = if (theme == "night") "night" else "day";
		val window = activity.getWindow();
		activity.runOnUiThread(ApplyNavigationBarThemeTask(window, normalizedTheme));
		return true;
	} catch (error: Throwable) {
		return false;
	}
}

/** JS 调用入口。 */
fun setSystemNavigationBarThemeByJs(theme: String): Boolean {
	return setSystemNavigationBarTheme(theme);
}
