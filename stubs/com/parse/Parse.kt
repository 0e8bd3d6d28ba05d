// Stand-in for the Parse Android SDK (push backend), which no registry here serves.
package com.parse

import android.content.Context

/**
 * Parse initialisation. The settings are kept; the installation is stored on the device, in the
 * application context given here.
 */
class Parse private constructor() {

    class Configuration private constructor(builder: Builder) {
        val context: Context = builder.context
        val applicationId: String? = builder.applicationId
        val clientKey: String? = builder.clientKey
        val server: String? = builder.server

        class Builder(context: Context) {
            internal val context: Context = context.applicationContext
            internal var applicationId: String? = null
            internal var clientKey: String? = null
            internal var server: String? = null

            fun applicationId(applicationId: String?) = apply { this.applicationId = applicationId }

            fun clientKey(clientKey: String?) = apply { this.clientKey = clientKey }

            fun server(server: String?) = apply { this.server = server }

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
