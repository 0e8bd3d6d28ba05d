// Stand-in for the Parse Android SDK (push backend), which no registry here serves.
package com.parse

/** Told the outcome of a save: null on success, else the failure. */
fun interface SaveCallback {
    fun done(e: ParseException?)
}
