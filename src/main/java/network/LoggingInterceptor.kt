/*
 * Logs the method and URL before sending, then the status code and the elapsed milliseconds.
 */
package network

import com.getcapacitor.Logger
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Writes each request of the app's HTTP client, and its outcome, to the device log. */
class LoggingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Logger.debug(TAG, "--> ${request.method} ${request.url}")
        val start = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            Logger.debug(TAG, "<-- HTTP FAILED ${request.url}: $e")
            // Rethrown so the caller still sees the failure. Only IOException is logged here.
            throw e
        }
        // Timed from just before proceed, so the figure covers the rest of the chain and the
        // network but not reading the body.
        val ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        Logger.debug(TAG, "<-- ${response.code} ${request.url} (${ms}ms)")
        return response
    }

    private companion object {
        val TAG = Logger.tags("Http")
    }
}
