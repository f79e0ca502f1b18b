package com.r3.enm.logging

/** The kinds of logger that the network services write to. */
enum class LoggerType { OPS, AUDIT, DEV }

/** The configuration of one logger type. */
data class LoggingConfig(val loggerType: LoggerType, val set: Set<String>)

/**
 * What the user reads on standard output. Debug messages show only when [debug] is set, by default
 * through the system property `pki.debug`.
 */
class Console(private val debug: Boolean) {
    fun info(message: String) = println(message)
    fun info(message: () -> String) = info(message())
    fun debug(message: String) {
        // When debug is off, debug lines are dropped outright.
        if (debug) println("DEBUG: $message")
    }
    fun warn(message: String) = println("WARNING: $message")
    fun error(message: String) = println("ERROR: $message")
}

/** The logging handed to each part of a run. */
class LoggingContext(debug: Boolean = java.lang.Boolean.getBoolean("pki.debug")) {
    /**
     * getBoolean is true only when the property equals "true" in any case; unset or any other
     * value keeps debug off.
     */
    val console = Console(debug)
}
