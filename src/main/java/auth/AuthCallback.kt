package auth

import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.MsalException
import msal.Logger

/**
 * Passes an MSAL sign-in's outcome on: the account and its access token, a cancel, or an error message. With
 * [shouldVerifyUid] an account without a user id is an error.
 */
class AuthCallback(
    private val logger: Logger,
    private val shouldVerifyUid: Boolean,
    onSuccess: (Pair<IAccount, String>) -> Unit,
    onCancel: () -> Unit,
    onError: (String) -> Unit,
) : AuthenticationCallback {
    private val succeed = onSuccess
    private val cancel = onCancel
    private val fail = onError

    override fun onSuccess(authenticationResult: IAuthenticationResult) {
        val account = authenticationResult.account
        if (shouldVerifyUid && account.id.isBlank()) {
            logger.error("Signed-in account has no user id.")
            fail("Signed-in account has no user id")
            return
        }
        logger.info("MSAL sign-in succeeded.")
        succeed(account to authenticationResult.accessToken)
    }

    override fun onError(exception: MsalException) {
        logger.logException("MSAL sign-in failed.", exception)
        fail(exception.message ?: exception.errorCode)
    }

    override fun onCancel() {
        logger.info("MSAL sign-in cancelled.")
        cancel()
    }
}
