// Stand-in for the net.corda.core.internal library helpers that this project calls.
package net.corda.core.internal

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

fun Path.exists(vararg options: LinkOption): Boolean = Files.exists(this, *options)

/** The role that a certificate holds in the network's PKI. */
enum class CertRole {
    DOORMAN_CA,
    NETWORK_MAP
}
