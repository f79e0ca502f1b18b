package com.r3.corda.networkmanage.tool.pki.config.runtime

/** The runtime configuration of a run: its key stores, keys and certificates, and certificate stores, by alias. */
data class PkiToolConfig(
        val keyStores: Map<String, KeyStoreConfig>,
        val keysAndCertificates: Map<String, KeyAndCertificateConfig<*>>,
        val certificatesStores: Map<String, CertificateStoreConfig>
)
