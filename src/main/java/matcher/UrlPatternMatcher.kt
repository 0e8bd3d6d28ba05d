package matcher

/**
 * Matches URLs against a regular expression, found anywhere in the URL unless anchored with `^`/`$`.
 * Without a pattern nothing matches.
 */
class UrlPatternMatcher {
    private var regex: Regex? = null

    fun setPattern(pattern: String?) {
        regex = pattern?.let { Regex(it) }
    }

    fun matches(url: String): Boolean = regex?.containsMatchIn(url) ?: false
}
