/*
 * Lists the certificate types of the Corda network PKI. A secondary constructor turns each entry's
 * alias, key store name, subject and issuer alias into a key store config file and a default
 * certificate config. The network hierarchy has a self-signed root, a subordinate under it, and an
 * identity manager and network map under the subordinate, plus a TLS CRL signer under the root. A
 * separate self-signed SSL root signs three leaf types. parseConfigFile falls back to an entry's
 * alias when a "::TYPE" key leaves the alias empty.
 */
package com.r3.corda.networkmanage.tool.pki.common

import com.r3.corda.networkmanage.tool.pki.config.file.CertificateConfigFile
import com.r3.corda.networkmanage.tool.pki.config.file.KeyConfigFile
import com.r3.corda.networkmanage.tool.pki.config.file.KeyStoreConfigFile
import net.corda.core.internal.CertRole
import java.nio.file.Paths

/**
 * The certificate types of the Corda network PKI, named in the config file as `"alias::TYPE"`. Each gives
 * its key alias, its key store and the certificate configuration that the config file's entry completes.
 */
enum class CordaTypeSpecification(val alias: String,
                                  val keyStoreConfigFile: KeyStoreConfigFile,
                                  val certificateConfigurationFile: CertificateConfigFile) {
    /**
     * The fourth positional argument is signedBy, so this entry is signed by the root key. It is
     * still placed in the network trust store alongside the root.
     */
    CORDA_TLS_CRL_SIGNER(CORDA_TLS_CRL_SIGNER_ALIAS, DEFAULT_CORDA_TLS_CRL_SIGNER_KEY_STORE, CORDA_TLS_CRL_SIGNER_SUBJECT,
            CORDA_ROOT_ALIAS, includeIn = DEFAULT_CORDA_NETWORK_TRUST_STORE),
    /**
     * There is no signedBy, so it is self-signed. This and the TLS CRL signer are the two entries
     * put in the network trust store.
     */
    CORDA_ROOT(CORDA_ROOT_ALIAS, DEFAULT_CORDA_ROOT_KEY_STORE, CORDA_ROOT_SUBJECT, includeIn = DEFAULT_CORDA_NETWORK_TRUST_STORE),
    /**
     * It has no role and no certificate store. It issues certificates, since issuesCertificates
     * defaults to true.
     */
    CORDA_SUBORDINATE(CORDA_SUBORDINATE_ALIAS, DEFAULT_CORDA_SUBORDINATE_KEY_STORE, CORDA_SUBORDINATE_SUBJECT, CORDA_ROOT_ALIAS),
    /**
     * This is the only entry with CertRole.DOORMAN_CA; it is signed by the subordinate.
     */
    CORDA_IDENTITY_MANAGER(CORDA_IDENTITY_MANAGER_ALIAS, DEFAULT_CORDA_IDENTITY_MANAGER_KEY_STORE, CORDA_IDENTITY_MANAGER_SUBJECT,
            CORDA_SUBORDINATE_ALIAS, CertRole.DOORMAN_CA),
    /**
     * issuesCertificates = false makes this a leaf, though it is still signed by the subordinate
     * key. Its role is CertRole.NETWORK_MAP.
     */
    CORDA_NETWORK_MAP(CORDA_NETWORK_MAP_ALIAS, DEFAULT_CORDA_NETWORK_MAP_KEY_STORE, CORDA_NETWORK_MAP_SUBJECT,
            CORDA_SUBORDINATE_ALIAS, CertRole.NETWORK_MAP, issuesCertificates = false),
    /**
     * A second self-signed root with its own SSL trust store, separate from the network trust
     * store.
     */
    CORDA_SSL_ROOT(CORDA_SSL_ROOT_ALIAS, DEFAULT_CORDA_SSL_ROOT_KEY_STORE, CORDA_SSL_ROOT_SUBJECT, includeIn = DEFAULT_CORDA_SSL_TRUST_STORE),
    /**
     * This and the next two SSL types are leaves signed by the SSL root, and none of them sets a
     * role or a certificate store.
     */
    CORDA_SSL_IDENTITY_MANAGER(CORDA_SSL_IDENTITY_MANAGER_ALIAS, DEFAULT_CORDA_SSL_IDENTITY_MANAGER_KEY_STORE,
            CORDA_SSL_IDENTITY_MANAGER_SERVICE_SUBJECT, CORDA_SSL_ROOT_ALIAS, issuesCertificates = false),
    CORDA_SSL_NETWORK_MAP(CORDA_SSL_NETWORK_MAP_ALIAS, DEFAULT_CORDA_SSL_NETWORK_MAP_KEY_STORE,
            CORDA_SSL_NETWORK_MAP_SERVICE_SUBJECT, CORDA_SSL_ROOT_ALIAS, issuesCertificates = false),
    CORDA_SSL_SIGNER(CORDA_SSL_SIGNER_ALIAS, DEFAULT_CORDA_SSL_SIGNER_KEY_STORE, CORDA_SSL_SIGNING_SERVICE_SUBJECT,
            CORDA_SSL_ROOT_ALIAS, issuesCertificates = false);

    /**
     * A type whose key goes into `key-stores/<keyStore>.jks`, signed by [signedBy] (itself when null) and
     * included in the certificate store [includeIn], if any.
     */
    constructor(alias: String, keyStore: String, subject: String, signedBy: String? = null, role: CertRole? = null,
                includeIn: String? = null, issuesCertificates: Boolean = true) : this(
            alias,
            KeyStoreConfigFile(Paths.get("$DEFAULT_CORDA_KEY_STORE_DIRECTORY/$keyStore.jks"), DEFAULT_CORDA_KEY_STORE_PASSWORD),
            CertificateConfigFile(
                    key = KeyConfigFile(includeIn = listOf(keyStore)),
                    signedBy = signedBy,
                    includeIn = includeIn?.let { listOf(it) },
                    validDays = CERT_EXPIRY_DAYS,
                    subject = subject,
                    role = role,
                    issuesCertificates = issuesCertificates))
}
