/*
 * Writes Android log lines only while enabled is true. Each logging call first records its
 * caller's file, method and line from a fresh stack trace into the shared fields. format then
 * builds the message from those fields, so every call overwrites the values left by the previous
 * one.
 */
package app.util

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Debug logger that prefixes each message with the calling method, file and line.
 */
object Logger {
    var tag: String? = null
    var methodName: String? = null
    var lineNumber: Int = 0
    @JvmField
    var enabled: Boolean = false

    /**
     * The stack trace is rendered to text and passed to error, so the caller recorded there is
     * logException itself.
     */
    fun logException(throwable: Throwable?) {
        if (!enabled) return
        val sw = StringWriter()
        PrintWriter(sw).use { pw -> throwable?.printStackTrace(pw) }
        error(sw.toString())
    }

    fun error(msg: String?) {
        if (!enabled) return
        captureCaller(Throwable().stackTrace)
        val logMessage = format(msg)
        Log.e(tag, logMessage)
    }

    fun info(msg: String?) {
        if (!enabled) return
        captureCaller(Throwable().stackTrace)
        val logMessage = format(msg)
        Log.i(tag, logMessage)
    }

    fun debug(msg: String?) {
        if (!enabled) return
        captureCaller(Throwable().stackTrace)
        val logMessage = format(msg)
        Log.d(tag, logMessage)
    }

    fun format(msg: String?): String {
        val logMessage: StringBuffer = StringBuffer()
        logMessage.append("================")
        logMessage.append(methodName)
        logMessage.append("(")
        logMessage.append(tag)
        logMessage.append(":")
        logMessage.append(lineNumber)
        logMessage.append(")================:")
        logMessage.append(msg)
        return logMessage.toString()
    }

    /**
     * Element 0 is the method that created the Throwable (error, info or debug), so element 1 is
     * its caller; the array must hold at least two elements.
     */
    fun captureCaller(elements: Array<out StackTraceElement>?) {
        tag = elements?.get(1)?.fileName
        methodName = elements?.get(1)?.methodName
        lineNumber = elements!![1].lineNumber
    }
}
