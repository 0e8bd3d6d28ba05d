package com.fendator.capacitor.plugin.system

import com.getcapacitor.Bridge
import logging.LogLevel
import logging.Logger

/**
 * This is null when the registered plugin is not a FendatorSystem.
 */
internal val Bridge.fendatorSystem get() = getPlugin("FendatorSystem").instance as? FendatorSystem

// Masks session ids so that only their first and last four characters reach the log
private fun redactSessionId(message: String): String = Regex("sessionID=([A-Za-z0-9_.\\-=]+)").replace(message) { match ->
  val id = match.groupValues[1]
  "sessionID=${
    if (id.length < 12) {
      "*".repeat(id.length)
    } else {
      id.take(4) + "*".repeat(3) + id.takeLast(4)
    }
  }"
}

internal fun Logger.logIntune(message: String, level: LogLevel = LogLevel.LOG) {
  if (!FendatorSystem.isIntuneLoggingEnabled()) return
  // For example, sessionID=abcd1234efgh5678 is logged as sessionID=abcd***5678. Ids shorter than
  // 12 characters are fully starred.
  val redacted = redactSessionId(message)
  log("INTUNE_${FendatorSystem.getSessionIdentifierForLogging()}: $redacted", level)
}
