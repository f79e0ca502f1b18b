/*
 * Base for key store settings, identified only by an alias.
 */
package com.r3.corda.networkmanage.tool.pki.config.runtime

abstract class KeyStoreConfig(
        open val keyStoreAlias: String
)
