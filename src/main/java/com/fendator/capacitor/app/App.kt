package com.fendator.capacitor.app

import android.webkit.CookieManager
import com.microsoft.intune.mam.client.app.MAMApplication
import core.AppConfig
import core.LogComponent
import debug.DebugLogInitializer
import dispatch.Logger
import network.LoggingInterceptor
import okhttp3.OkHttpClient

class App : MAMApplication() {

    val httpClient: OkHttpClient by lazy {
        buildHttpClient()
    }

    val component: LogComponent by lazy {
        createComponent(this)
    }

    /**
     * Initialised at construction, so reading component here forces both lazy values, the log
     * component and the HTTP client, before onMAMCreate runs.
     */
    val dispatcher = Logger(component)

    private fun createComponent(app: App) = LogComponent(app.httpClient, app)

    private fun enableCookies() {
        CookieManager.getInstance().setAcceptCookie(true)
    }

    private fun startDispatcher() {
        // Without an endpoint the dispatcher is never started.
        if (!AppConfig.getEndpoint().isBlank()) {
            dispatcher.start()
        }
    }

    private fun initDebugLogging() {
        if (AppConfig.getEnvironment() != "playground") {
            DebugLogInitializer().init(applicationContext)
        }
    }

    private fun loadConfig() {
        assets.open("capacitor.config.json").use {
            AppConfig.load(it)
        }
    }

    private fun buildHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(LoggingInterceptor())
            .build()
    }

    /**
     * Logging is initiated as early as possible:
     * - debug logging is set up through [initDebugLogging], except in the playground environment
     */
    override fun onMAMCreate() {
        super.onMAMCreate()
        enableCookies()
        // Config is loaded before the two steps below, since both read AppConfig.
        loadConfig()
        initDebugLogging()
        startDispatcher()
    }
}
