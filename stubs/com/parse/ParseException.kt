// Stand-in for the Parse Android SDK (push backend), which no registry here serves.
package com.parse

/** A failed Parse operation. */
class ParseException(message: String) : Exception(message)
