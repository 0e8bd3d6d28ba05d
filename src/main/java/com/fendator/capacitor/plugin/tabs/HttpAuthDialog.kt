/*
 * Builds a username and password form in an AlertDialog. The login button passes the entered
 * values to the HttpAuthHandler. The cancel button, back, or a tap outside (when cancelable)
 * cancels the request instead.
 */
package com.fendator.capacitor.plugin.tabs

import android.app.Activity
import android.text.InputType
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.math.roundToInt

/**
 * Asks for basic-auth credentials for [host]/[realm]. Logging in proceeds with them (and, with
 * [storeCredentials], keeps them for the next request); cancelling cancels the request.
 * [modalView]'s authInProgress is set while the dialog is up.
 */
class HttpAuthDialog(
    private val activity: Activity,
    private val modalView: ModalView,
    private val webView: WebView,
    private val handler: HttpAuthHandler,
    private val host: String,
    private val realm: String,
    private val labels: AuthDialogLabels,
    private val storeCredentials: Boolean,
    private val cancelable: Boolean
) {
    class AuthDialogLabels {
        @JvmField var title: String = "Authentication required"
        @JvmField var usernameLabel: String = "Username"
        @JvmField var passwordLabel: String = "Password"
        @JvmField var loginButtonTitle: String = "Log in"
        @JvmField var cancelButtonTitle: String = "Cancel"
    }

    fun show() {
        // 16 dp in pixels; at density 2 this is 32 px.
        val padding = (16 * activity.resources.displayMetrics.density).roundToInt()
        val username = EditText(activity).apply { inputType = InputType.TYPE_CLASS_TEXT }
        val password = EditText(activity).apply {
            // The password variation hides the typed characters.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, 0)
            addView(TextView(activity).apply { text = labels.usernameLabel })
            addView(username)
            addView(TextView(activity).apply { text = labels.passwordLabel })
            addView(password)
        }

        // Set before the dialog opens. The dismiss listener clears it after login, cancel, or
        // back, since every close path dismisses the dialog.
        modalView.authInProgress = true
        AlertDialog.Builder(activity)
            .setTitle(labels.title)
            .setView(form)
            .setCancelable(cancelable)
            .setPositiveButton(labels.loginButtonTitle) { _, _ ->
                proceed(username.text.toString(), password.text.toString())
            }
            .setNegativeButton(labels.cancelButtonTitle) { dialog, _ -> dialog.cancel() }
            .setOnCancelListener { handler.cancel() }
            .setOnDismissListener { modalView.authInProgress = false }
            .show()
    }

    @Suppress("DEPRECATION")
    private fun proceed(username: String, password: String) {
        // Credentials are stored before proceeding, so the web view holds them for the next
        // request to this host and realm.
        if (storeCredentials) {
            webView.setHttpAuthUsernamePassword(host, realm, username, password)
        }
        handler.proceed(username, password)
    }
}
