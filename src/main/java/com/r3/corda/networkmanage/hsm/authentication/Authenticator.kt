package com.r3.corda.networkmanage.hsm.authentication

import CryptoServerJCE.CryptoServerProvider
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.common.Authentication
import com.r3.enm.nsconfig.common.CardReaderAuthentication
import com.r3.enm.nsconfig.common.KeyFileAuthentication
import com.r3.enm.nsconfig.common.PasswordAuthentication

/** A provider for the key group [group] and [specifier] of the HSM device [authService] ("port@host"). */
fun createProvider(group: String, specifier: Int, authService: String, storeExternal: Boolean = false): CryptoServerProvider =
        CryptoServerProvider(authService, group, specifier, storeExternal)

/** Logs the users of [authentications] in to the HSM of [provider]. */
class Authenticator(private val authentications: List<Authentication>,
                    private val provider: CryptoServerProvider,
                    private val ctx: LoggingContext) {

    /**
     * Logs each user in by its mode, asking on the console for a password that the config leaves out, then
     * calls [callback] with the username and the password used of each user that gave one.
     */
    fun connectAndAuthenticate(callback: (CryptoServerProvider, List<Pair<String, String>>) -> Unit) {
        // Card-reader logins yield null and are dropped, so the callback gets credentials only for
        // password and key-file users. Users log in in list order, and a failing logon throws
        // before the callback runs.
        val users = authentications.mapNotNull { authentication ->
            when (authentication) {
                is PasswordAuthentication -> {
                    // A password left out of the config is prompted for, and the one actually used
                    // is passed on.
                    val password = authentication.password ?: readPassword(authentication.username)
                    provider.logonPassword(authentication.username, password)
                    authentication.username to password
                }
                is KeyFileAuthentication -> {
                    val password = authentication.password ?: readPassword(authentication.username)
                    provider.logonKeyFile(authentication.username, authentication.keyFilePath, password)
                    authentication.username to password
                }
                is CardReaderAuthentication -> {
                    provider.logonCardReader(authentication.username, authentication.device)
                    null
                }
            }
        }
        // This lists every configured user, card-reader ones included.
        ctx.console.info("Logged in to the HSM ${provider.device} as ${authentications.map { it.username }}")
        callback(provider, users)
    }

    /** Reads a password from the console, or else from standard input. */
    private fun readPassword(username: String): String {
        val prompt = "Enter the HSM password of $username: "
        // System.console() is null without a terminal. A null readPassword result also falls back
        // to standard input.
        System.console()?.let { console -> console.readPassword(prompt)?.let { return String(it) } }
        ctx.console.info(prompt)
        // Reading reaches null only at the end of standard input.
        return readLine() ?: throw IllegalArgumentException("No password was given for $username")
    }
}
