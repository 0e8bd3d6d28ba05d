package core

/** Severity of a logged line; [LOG] is the default. */
enum class LogLevel {
    LOG, INFO, WARN, ERROR
}
