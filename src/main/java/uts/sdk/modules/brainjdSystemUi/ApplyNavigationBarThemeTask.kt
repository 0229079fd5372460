/*
 * Wraps one applyNavigationBarTheme call as a Runnable, so the theme can be posted to the UI
 * thread.
 */
package uts.sdk.modules.brainjdSystemUi

import android.view.Window

open class ApplyNavigationBarThemeTask(
	private var window: Window,
	private var theme: String
) : Runnable {
	override fun run() {
		applyNavigationBarTheme(
			window,
			theme
		)
	}
}
