package com.fendator.capacitor.app

import android.webkit.CookieManager
import com.microsoft.intune.mam.client.app.MAMApplication
import core.AppConfig
import core.LogComponent
import debug.DebugApi
import debug.DebugLogInitializer
import dispatch.Logger
import network.LoggingInterceptor
import okhttp3.OkHttpClient
import com.parse.Parse
import startup.InitializationState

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

    /**
     * Set by [DebugLogInitializer]. It stays null in the playground environment, where
     * [getDebugApi] writes to the device log only.
     */
    internal var debugLog: DebugApi? = null

    fun getDebugApi(): DebugApi = debugLog ?: DebugApi(null)

    fun logger(): msal.Logger = msal.Logger(component)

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

    /**
     * Parse (push) is set up from the config's Parse settings; messages waiting for it are handed on then.
     */
    private fun initParse() {
        Parse.initialize(
            Parse.Configuration.Builder(this)
                .applicationId(AppConfig.getParseApplicationId())
                .clientKey(AppConfig.getParseClientKey())
                .server(AppConfig.getParseServer())
                .build(),
        )
        InitializationState.markInitialized()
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
        // Config is loaded before the steps below, since they read AppConfig.
        loadConfig()
        initParse()
        initDebugLogging()
        startDispatcher()
    }
}
