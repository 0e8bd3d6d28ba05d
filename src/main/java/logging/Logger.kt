package logging

/** Something that takes log lines. */
interface Logger {
    fun log(message: String, level: LogLevel = LogLevel.LOG)
}
