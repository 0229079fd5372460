// Stand-in for the uni-app runtime (io.dcloud.uts), written from the modules' calls: only the
// members they use, with JavaScript semantics, plus what the host (Robolectric and the example)
// sets: the app context, the uni Activity and the functions behind each UTSCallback.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

annotation class JsonNotNull

open class UTSObject

/** A JavaScript object: named values that the host sets and JSON reads. */
open class UTSJSONObject {
    val values = LinkedHashMap<String, Any?>()
    operator fun set(key: String, value: Any?) { values[key] = value }
    fun getJSON(key: String): UTSJSONObject? = values[key] as? UTSJSONObject
    @Suppress("UNCHECKED_CAST")
    fun getArray(key: String): UTSArray<Any>? = values[key] as? UTSArray<Any>
}

open class UTSArray<T> : ArrayList<T>() {
    val length: Number get() = size
    fun push(vararg items: T): Number { addAll(items); return size }
    operator fun get(index: Number): T = get(index.toInt())
    fun join(separator: String): String = joinToString(separator)
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().also { it.addAll(items) }

fun <T> resolveUTSValueIterator(values: Iterable<T>): Iterable<T> = values

open class Map<K, V> {
    private val entries = LinkedHashMap<K, V>()
    fun has(key: K): Boolean = entries.containsKey(key)
    fun get(key: K): V? = entries[key]
    fun set(key: K, value: V): Map<K, V> { entries[key] = value; return this }
    fun clear() = entries.clear()
}

/** A JavaScript function handed in by the host; fnJS caches the module's Kotlin wrapper. */
open class UTSCallback(private val function: (Array<out Any?>) -> Unit) {
    var fnJS: Any? = null
    fun invoke(vararg args: Any?) = function(args)
}

object UTSAndroid {
    /** Set by the host. */
    var context: Context? = null
    var activity: Activity? = null

    fun getAppContext(): Context? = context
    fun getUniActivity(): Activity? = activity

    /** Answers from the current grants: all granted -> success, else failure with the denied ones. */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        success: (Boolean, UTSArray<String>) -> Unit,
        failure: (Boolean, UTSArray<String>) -> Unit
    ) {
        val denied = UTSArray<String>()
        permissions.filterTo(denied) { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (denied.isEmpty()) success(true, permissions) else failure(false, denied)
    }
}

object JSON {
    fun parseObject(text: String): UTSJSONObject? =
        try { fromJson(JSONObject(text)) as UTSJSONObject } catch (e: JSONException) { null }
    fun stringify(value: Any?): String = toJson(value).toString()

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> UTSJSONObject().also { o -> value.keys().forEach { o[it] = fromJson(value.get(it)) } }
        is JSONArray -> UTSArray<Any?>().also { a -> for (i in 0 until value.length()) a.add(fromJson(value.get(i))) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun toJson(value: Any?): Any? = when (value) {
        is UTSJSONObject -> JSONObject().also { o -> value.values.forEach { (k, v) -> o.put(k, toJson(v)) } }
        is List<*> -> JSONArray().also { a -> value.forEach { a.put(toJson(it)) } }
        null -> JSONObject.NULL
        else -> value
    }
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
    fun warn(vararg args: Any?) = println(args.joinToString(" "))
}

object Math {
    /** Half up, as in JavaScript. */
    fun round(x: Number): Number = kotlin.math.floor(x.toDouble() + 0.5).toInt()
}

// Timers run on the main looper; the host pumps it as the app's event loop.
private val timers = HashMap<Number, Pair<Handler, Runnable>>()
private var lastTimerId = 0

fun setTimeout(callback: () -> Unit, delay: Number): Number {
    val id = ++lastTimerId
    val task = Runnable { timers.remove(id); callback() }
    val handler = Handler(Looper.getMainLooper())
    timers[id] = Pair(handler, task)
    handler.postDelayed(task, delay.toLong())
    return id
}

fun clearTimeout(id: Number) {
    timers.remove(id)?.let { (handler, task) -> handler.removeCallbacks(task) }
}

// Numbers with JavaScript semantics: integers stay Int while both sides are Int.
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
operator fun Number.plus(other: Number): Number = if (this is Int && other is Int) this + other else toDouble() + other.toDouble()
operator fun Number.inc(): Number = this + 1
operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()
fun Number.toString(radix: Int): String = if (toDouble() % 1.0 == 0.0) java.lang.Long.toString(toLong(), radix) else toString()

fun String.toLowerCase(): String = lowercase()
fun String.split(separator: String): UTSArray<String> = UTSArray<String>().also { it.addAll(splitToSequence(separator)) }
