// Stand-in for the Parse Android SDK (push backend), which no registry here serves.
package com.parse

import android.content.Context

/**
 * Parse initialisation. With no server here, only the application context is kept: the installation
 * is stored on the device, in it.
 */
class Parse private constructor() {

    class Configuration private constructor(builder: Builder) {
        val context: Context = builder.context

        class Builder(context: Context) {
            internal val context: Context = context.applicationContext

            fun applicationId(applicationId: String?) = this

            fun clientKey(clientKey: String?) = this

            fun server(server: String?) = this

            fun build() = Configuration(this)
        }
    }

    companion object {
        @Volatile
        private var configuration: Configuration? = null

        @JvmStatic
        fun initialize(configuration: Configuration) {
            this.configuration = configuration
        }

        internal fun context(): Context =
            checkNotNull(configuration) { "Parse.initialize() has not been called" }.context
    }
}
