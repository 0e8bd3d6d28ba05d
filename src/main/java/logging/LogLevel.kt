package logging

/** The levels a [Logger] takes: those of the log component. */
typealias LogLevel = core.LogLevel
