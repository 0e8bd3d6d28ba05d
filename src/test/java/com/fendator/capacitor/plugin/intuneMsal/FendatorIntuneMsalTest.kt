/*
 * Checks the Intune and MSAL plugin: whether MSAL is enabled, sign-in reported through events,
 * setup from a stored auth_config.json on the next start, and detection of the management state.
 * The test controls the signed-in account and the enrollment result for "u@x" through the
 * PublicClientApplication and MAMEnrollmentManager classes. Those values are reset before each
 * test, and AppConfig is loaded in the middle of some tests to change behaviour.
 */
package com.fendator.capacitor.plugin.intuneMsal

import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.intune.mam.policy.MAMEnrollmentManager
import core.AppConfig
import example.BridgeHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FendatorIntuneMsalTest {
    private val p = "FendatorIntuneMsal."
    private val ids = """{"clientId":"c1","tenantId":"t1"}"""
    /**
     * The MSAL configuration that sign-in writes and that the next start reads.
     */
    private val configFile get() = File(RuntimeEnvironment.getApplication().filesDir, "auth_config.json")

    @Before
    fun reset() {
        // Clears the account and the enrollment status so that state does not pass from one test
        // to the next.
        PublicClientApplication.setUser(null)
        MAMEnrollmentManager.setStatus("u@x", null)
    }

    @Test
    fun isMsalEnabledFollowsClientId() {
        val host = BridgeHost.start()
        // Without an Intune client id in AppConfig, MSAL counts as off.
        assertFalse(host.call(p + "isMsalEnabled").data.getBoolean("enabled"))
        AppConfig.load("""{"intuneClientId":"c1"}""".byteInputStream())
        assertTrue(host.call(p + "isMsalEnabled").data.getBoolean("enabled"))
    }

    @Test
    fun signInReportsThroughEvents() {
        val host = BridgeHost.start()
        // Both ids are required, and a blank clientId counts as missing.
        assertEquals("clientId and tenantId are required", host.call(p + "initiateMsalSignIn", """{"clientId":" "}""").error)
        // An unusable tenantId fails the setup before anything is written, as the check below
        // shows.
        assertEquals("MSAL initialization failed", host.call(p + "initiateMsalSignIn", """{"clientId":"c","tenantId":"a b"}""").error)
        assertFalse(configFile.exists())
        val ev = listOf("onSignInSuccessful", "onSignInCancelled", "onSignInError")
            .associateWith { host.call(p + "addListener", """{"eventName":"$it"}""").results }

        // With no account to sign in, the call resolves and the outcome arrives as a cancelled
        // event.
        assertNull(host.call(p + "initiateMsalSignIn", ids).error) // no user: cancelled
        assertTrue(configFile.readText().contains("\"client_id\":\"c1\""))
        assertTrue(ev.getValue("onSignInCancelled").single().getBoolean("cancelled"))

        // Once an Intune client id is configured, an account without a user id is sent as an error
        // event.
        AppConfig.load("""{"intuneClientId":"c1"}""".byteInputStream()) // a user id is then required
        PublicClientApplication.setUser("u@x", "", "t0")
        host.call(p + "initiateMsalSignIn", ids)
        assertEquals("Signed-in account has no user id", ev.getValue("onSignInError").single().getString("message"))

        PublicClientApplication.setUser("u@x", "id1", "tok1")
        host.call(p + "initiateMsalSignIn", ids)
        // With no interactive account, the stored one still signs in silently with the same token.
        PublicClientApplication.setUser(null) // stored account: silent sign-in answers
        host.call(p + "initiateMsalSignIn", ids)
        assertEquals(listOf("tok1", "tok1"), ev.getValue("onSignInSuccessful").map { it.getString("accessToken") })
        // The cancel from the first attempt stays the only one.
        assertEquals(1, ev.getValue("onSignInCancelled").size)
    }

    @Test
    fun loadInitialisesFromConfigFileAndSignOutNeedsIt() {
        var host = BridgeHost.start()
        // Sign-out needs a set-up MSAL app, and a fresh start with no config file has none.
        assertEquals("MSAL app not initialized", host.call(p + "notifySignOutPerformed").error)
        host.call(p + "initiateMsalSignIn", ids)
        // A new start reads the file written by the sign-in above and sets MSAL up from it.
        host = BridgeHost.start()
        assertNull(host.call(p + "notifySignOutPerformed").error)
        // An empty config object is unusable: the next start deletes the file and leaves MSAL not
        // set up.
        configFile.writeText("{}")
        host = BridgeHost.start()
        assertFalse(configFile.exists())
        assertEquals("MSAL app not initialized", host.call(p + "notifySignOutPerformed").error)
    }

    @Test
    fun managementStateRetriesOnceForUnmanagedAccount() {
        val host = BridgeHost.start()
        fun state() = host.call(p + "getManagementState")
        // With no account, detection answers at once with UNMANAGED.
        assertEquals("""{"state":"UNMANAGED","hasAccount":false}""", state().data.toString())

        PublicClientApplication.setUser("u@x", "id1", "tok1")
        host.call(p + "initiateMsalSignIn", ids)
        // A signed-in account that is not enrolled makes detection wait and try once more.
        val retried = state()
        assertTrue(retried.results.isEmpty()) // waits before detecting again
        // After 2000 ms the retry answers, still UNMANAGED, now with an account.
        host.idle(2000)
        assertEquals("""{"state":"UNMANAGED","hasAccount":true}""", retried.data.toString())

        MAMEnrollmentManager.setStatus("u@x", MAMEnrollmentManager.Result.ENROLLMENT_SUCCEEDED)
        assertEquals("""{"state":"MANAGED","hasAccount":true}""", state().data.toString())
        // If detection throws, the call is rejected with a fixed message.
        MAMEnrollmentManager.failWith(IllegalStateException("down"))
        assertEquals("Failed to detect management state", state().error)
        MAMEnrollmentManager.failWith(null)

        // Signing out drops the account, so the state goes back to UNMANAGED without one.
        assertNull(host.call(p + "notifySignOutPerformed").error)
        assertEquals("""{"state":"UNMANAGED","hasAccount":false}""", state().data.toString())
    }
}
