package com.r3.enm.nsconfig.common

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import java.nio.file.Path

/** How an HSM user logs in; in the config file, `mode` picks the kind. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "mode")
@JsonSubTypes(
        JsonSubTypes.Type(PasswordAuthentication::class, name = "PASSWORD"),
        JsonSubTypes.Type(KeyFileAuthentication::class, name = "KEY_FILE"),
        JsonSubTypes.Type(CardReaderAuthentication::class, name = "CARD_READER")
)
/**
 * Only the three subtypes registered above can be read. A new subtype also needs a JsonSubTypes
 * entry with its mode name, or that mode is refused when the config file is read.
 */
sealed class Authentication {
    abstract val username: String
}

/** Logs in with a password; a missing one is asked for on the console. */
data class PasswordAuthentication(override val username: String, val password: String? = null) : Authentication()

/** Logs in with a key file and its password; a missing password is asked for on the console. */
data class KeyFileAuthentication(override val username: String, val keyFilePath: Path, val password: String? = null) : Authentication()

/** Logs in with a smart card in a card reader [device]. */
data class CardReaderAuthentication(override val username: String, val device: String = ":cs2:auto:USB0") : Authentication()
