package com.r3.corda.networkmanage.tool.pki.common

import com.r3.corda.networkmanage.tool.pki.config.file.CertificateStoreConfigFile
import com.r3.corda.networkmanage.tool.pki.config.runtime.RevocationConfig
import net.corda.core.internal.CertRole
import java.nio.file.Paths
import java.security.cert.CRLReason

/** The validity time of issued CRLs. */
const val CRL_EXPIRY_DAYS = 3650

/** The validity time of issued certificates. */
const val CERT_EXPIRY_DAYS = 7300

/**
 * Shared empty list of revocation configs. It cannot be modified through the List type, so every
 * config can reuse the same instance. A CRL built from a config with no revocations still holds
 * one entry, because generateCrl puts DUMMY_CERTIFICATE_REVOCATION in place of an empty list.
 */
val EMPTY_REVOCATIONS = listOf<RevocationConfig>()

/**
 * The default signature algorithm to sign certificates or CRLs with.
 * This signature algorithm name is one of those predefined in Bouncy Castle library.
 */
const val DEFAULT_SIGNATURE_ALGORITHM = "SHA256withECDSA"

/** The default key usages. */
val DEFAULT_KEY_USAGES = listOf(KeyUsageEnum.DIGITAL_SIGNATURE,
        KeyUsageEnum.KEY_CERT_SIGN,
        KeyUsageEnum.CRL_SIGN)

/** The default key purpose usages. */
val DEFAULT_KEY_PURPOSES = listOf(KeyPurposeEnum.SERVER_AUTH, KeyPurposeEnum.CLIENT_AUTH)

/** The default curve used by the HSM's ECDSA key generator. */
const val DEFAULT_CURVE = "NIST-P256"

/** The default value of the EXPORT HSM mechanism attribute. */
const val DEFAULT_KEY_EXPORT = 0

/** The default value of the OVERRIDE HSM mechanism attribute. */
const val DEFAULT_KEY_OVERRIDE = 0

/** The default key specifier in the key store. */
const val DEFAULT_KEY_SPECIFIER = 1

/** The default context specific to HSM key generation. */
const val DEFAULT_KEY_STORE_EXTERNAL = false

/** The default key algotithm for the default HSM public key generation mechanism. */
const val DEFAULT_KEY_ALGORITHM = "ECDSA_SECP256R1_SHA256"

/** The default HSM internal group context for generated keys. */
const val DEFAULT_KEY_GROUP = "PKI.TOOL.DEFAULT.HSM.GROUP"

/** The default HSM mechanism used to generate user keys. */
const val DEFAULT_KEY_GEN_MECHANISM = 4

/** The Corda root subject name used during X509 certificate creation or keystore read/write operations. */
const val CORDA_ROOT_SUBJECT = "CN=Test Root Certificate, OU=Corda, O=Example Holdings LLC, L=New York, C=US"

/** The Corda TLS CRL Signer subject name used during X509 certificate creation or keystore read/write operations. */
const val CORDA_TLS_CRL_SIGNER_SUBJECT = "CN=Test TLS Signer Certificate, OU=Corda, O=Example Holdings LLC, L=New York, C=US"

/** The Corda Subordinate subject name used during X509 certificate creation or keystore read/write operations. */
const val CORDA_SUBORDINATE_SUBJECT = "CN=Test Subordinate CA Certificate, OU=Corda, O=Example Holdings LLC, L=New York, C=US"

/** The Corda Identity Manager subject name used during X509 certificate creation or keystore read/write operations. */
const val CORDA_IDENTITY_MANAGER_SUBJECT = "CN=Test Identity Manager Service Certificate, OU=Corda, O=Example Holdings LLC, L=New York, C=US"

/** The Corda Network Map subject name used during X509 certificate creation or keystore read/write operations. */
const val CORDA_NETWORK_MAP_SUBJECT = "CN=Test Network Map Service Certificate, OU=Corda, O=Example Holdings LLC, L=New York, C=US"

/** The Corda SSL root subject name used during X509 certificate creation or keystore read/write operations. */
const val CORDA_SSL_ROOT_SUBJECT = "CN=Test SSL Root Certificate, OU=Corda, O=Example Holdings LLC, L=New York, C=US"

/** The Corda SSL Identity Manager service subject name used during X509 certificate creation or keystore read/write operations. */
const val CORDA_SSL_IDENTITY_MANAGER_SERVICE_SUBJECT = "CN=Test SSL Identity Manager Certificate, OU=Corda, O=Example Holdings LLC, L=New York, C=US"

/** The Corda SSL Network Map service subject name used during X509 certificate creation or keystore read/write operations. */
const val CORDA_SSL_NETWORK_MAP_SERVICE_SUBJECT = "CN=Test SSL Network Map Certificate, OU=Corda, O=Example Holdings LLC, L=New York, C=US"

/** The Corda SSL Signing service subject name used during X509 certificate creation or keystore read/write operations. */
const val CORDA_SSL_SIGNING_SERVICE_SUBJECT = "CN=Test SSL Signing Service Certificate, OU=Corda, O=Example Holdings LLC, L=New York, C=US"

/** List of internal certificate roles in the Corda Network PKI. */
val ALLOWED_ROLES = arrayOf(CertRole.DOORMAN_CA, CertRole.NETWORK_MAP)

/** The Corda TLS CRL Signer alias under which the associated key pair is stored in the keystore. */
const val CORDA_TLS_CRL_SIGNER_ALIAS = "cordatlscrlsigner"

/** The Corda root alias under which the associated key pair is stored in the keystore. */
const val CORDA_ROOT_ALIAS = "cordarootca"

/** The Corda Subordinate alias under which the associated key pair is stored in the keystore. */
const val CORDA_SUBORDINATE_ALIAS = "cordasubordinateca"

/** The Corda Identity Manager alias under which the associated key pair is stored in the keystore. */
const val CORDA_IDENTITY_MANAGER_ALIAS = "cordaidentitymanagerca"

/** The Corda Network Map alias under which the associated key pair is stored in the keystore. */
const val CORDA_NETWORK_MAP_ALIAS = "cordanetworkmap"

/** The Corda SSL root alias under which the associated key pair is stored in the keystore. */
const val CORDA_SSL_ROOT_ALIAS = "cordasslrootca"

/** The Corda SSL Identity Manager service alias under which the associated key pair is stored in the keystore. */
const val CORDA_SSL_IDENTITY_MANAGER_ALIAS = "cordasslidentitymanager"

/** The Corda SSL Network Map service alias under which the associated key pair is stored in the keystore. */
const val CORDA_SSL_NETWORK_MAP_ALIAS = "cordasslnetworkmap"

/** The Corda SSL Signing service alias under which the associated key pair is stored in the keystore. */
const val CORDA_SSL_SIGNER_ALIAS = "cordasslsigner"

/** The Corda Type Separator used in an extended Alias Format */
const val CORDA_TYPE_SEPARATOR = "::"

/** All supported CRL revocation reasons. */
val SUPPORTED_REVOCATION_REASONS = setOf(
        CRLReason.UNSPECIFIED,
        CRLReason.KEY_COMPROMISE,
        CRLReason.CA_COMPROMISE,
        CRLReason.AFFILIATION_CHANGED,
        CRLReason.SUPERSEDED,
        CRLReason.CESSATION_OF_OPERATION,
        CRLReason.PRIVILEGE_WITHDRAWN
)

/** The default file name for the Corda TLS CRL signer key store. */
const val DEFAULT_CORDA_TLS_CRL_SIGNER_KEY_STORE = "corda-tls-crl-signer-keys"

/** The default file name for the Corda Root key store. */
const val DEFAULT_CORDA_ROOT_KEY_STORE = "corda-root-keys"

/** The default file name for the Corda Subordinate key store. */
const val DEFAULT_CORDA_SUBORDINATE_KEY_STORE = "corda-subordinate-keys"

/** The default file name for the Corda Identity Manager key store. */
const val DEFAULT_CORDA_IDENTITY_MANAGER_KEY_STORE = "corda-identity-manager-keys"

/** The default file name for the Corda Network Map key store. */
const val DEFAULT_CORDA_NETWORK_MAP_KEY_STORE = "corda-network-map-keys"

/** The default file name for the Corda SSL root key store. */
const val DEFAULT_CORDA_SSL_ROOT_KEY_STORE = "corda-ssl-root-keys"

/** The default file name for the Corda SSL Identity Manager service key store. */
const val DEFAULT_CORDA_SSL_IDENTITY_MANAGER_KEY_STORE = "corda-ssl-identity-manager-keys"

/** The default file name for the Corda SSL Network Map service key store. */
const val DEFAULT_CORDA_SSL_NETWORK_MAP_KEY_STORE = "corda-ssl-network-map-keys"

/** The default file name for the Corda SSL Signing service key store. */
const val DEFAULT_CORDA_SSL_SIGNER_KEY_STORE = "corda-ssl-signer-keys"

/** The default file name for the Corda network root trust store. */
const val DEFAULT_CORDA_NETWORK_TRUST_STORE = "network-root-truststore"

/** The default file name for the Corda SSL root trust store. */
const val DEFAULT_CORDA_SSL_TRUST_STORE = "corda-ssl-trust-store"

/** The default directory of the key stores. */
const val DEFAULT_CORDA_KEY_STORE_DIRECTORY = "key-stores"

/** The default directory of the trust stores. */
const val DEFAULT_CORDA_TRUST_STORE_DIRECTORY = "trust-stores"

/** The default password associated with every created key stores. */
const val DEFAULT_CORDA_KEY_STORE_PASSWORD = "password"

/** The default password associated with every created trust stores. */
const val DEFAULT_CORDA_TRUST_STORE_PASSWORD = "trustpass"

/** The default Corda network trust store configuration file. */
val DEFAULT_CORDA_NETWORK_TRUST_STORE_CONFIG_FILE = CertificateStoreConfigFile(
        storePath = Paths.get("$DEFAULT_CORDA_TRUST_STORE_DIRECTORY/$DEFAULT_CORDA_NETWORK_TRUST_STORE.jks"),
        password = DEFAULT_CORDA_TRUST_STORE_PASSWORD
)

/** The default Corda SSL trust store configuration file. */
val DEFAULT_CORDA_SSL_TRUST_STORE_CONFIG_FILE = CertificateStoreConfigFile(
        storePath = Paths.get("$DEFAULT_CORDA_TRUST_STORE_DIRECTORY/$DEFAULT_CORDA_SSL_TRUST_STORE.jks"),
        password = DEFAULT_CORDA_TRUST_STORE_PASSWORD
)
