// Stand-in for the app runtime's UTS library (io.dcloud.uts), which no registry serves: only the
// members this project calls, with JavaScript's rules.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

fun <T> _uA(vararg items: T): MutableList<T> = mutableListOf(*items)

/** A Map built from [key, value] pairs. */
open class Map<K, V>(entries: List<List<Any?>>) : LinkedHashMap<K, V>() {
    init {
        @Suppress("UNCHECKED_CAST")
        for (entry in entries) put(entry[0] as K, entry[1] as V)
    }
}

class UTSRegExp(pattern: String, flags: String) {
    private val regex = Regex(pattern, flags.mapNotNull {
        mapOf('i' to RegexOption.IGNORE_CASE, 'm' to RegexOption.MULTILINE, 's' to RegexOption.DOT_MATCHES_ALL)[it]
    }.toSet())

    fun test(input: String): Boolean = regex.containsMatchIn(input)
}

/** The executor runs at once; the first resolve or reject settles the promise. */
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    internal val deferred = CompletableDeferred<T>()

    init {
        try {
            executor({ deferred.complete(it) }, ::reject)
        } catch (e: Throwable) {
            reject(e)
        }
    }

    private fun reject(reason: Any?) {
        deferred.completeExceptionally(reason as? Throwable ?: Exception(reason.toString()))
    }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = deferred

// Numbers follow JavaScript: compared and added as doubles.
fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()

private var timerSeed = 0
private val timers = HashMap<Int, Pair<Handler, Runnable>>()

/** Runs callback on the main thread after timeout milliseconds. */
fun setTimeout(callback: () -> Unit, timeout: Number): Number {
    val id = ++timerSeed
    val handler = Handler(Looper.getMainLooper())
    val task = Runnable {
        timers.remove(id)
        callback()
    }
    timers[id] = Pair(handler, task)
    handler.postDelayed(task, timeout.toLong())
    return id
}

fun clearTimeout(id: Number) {
    timers.remove(id.toInt())?.let { (handler, task) -> handler.removeCallbacks(task) }
}

private const val URI_UNRESERVED = "-_.!~*'()"

fun encodeURIComponent(value: String): String? {
    val out = StringBuilder()
    for (byte in value.toByteArray(Charsets.UTF_8)) {
        val c = (byte.toInt() and 0xff).toChar()
        if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in URI_UNRESERVED) out.append(c)
        else out.append("%%%02X".format(c.code))
    }
    return out.toString()
}

/** Throws on a malformed escape or bytes that are not UTF-8; "+" stays "+". */
fun decodeURIComponent(value: String): String? {
    val out = StringBuilder()
    var i = 0
    while (i < value.length) {
        if (value[i] != '%') {
            out.append(value[i++])
            continue
        }
        val bytes = ByteArrayOutputStream()
        while (i < value.length && value[i] == '%') {
            val high = Character.digit(value.getOrElse(i + 1) { ' ' }, 16)
            val low = Character.digit(value.getOrElse(i + 2) { ' ' }, 16)
            if (high < 0 || low < 0) throw IllegalArgumentException("URI malformed: $value")
            bytes.write(high * 16 + low)
            i += 3
        }
        out.append(Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())))
    }
    return out.toString()
}
