/*
 * Runs the PKI tool. It checks the command-line options, then turns either a parsed config file or
 * the default hierarchy into a runtime configuration. It opens the HSM key stores and loads the
 * certificate stores, then generates every key and certificate in the order that sortCertificates
 * gives. Finally it saves the certificate stores and closes each key. parseConfigFile rewrites
 * "alias::TYPE" certificate keys before Jackson maps the whole tree onto PkiToolConfigFile.
 */
package com.r3.corda.networkmanage.tool.pki

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.convertValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.r3.corda.networkmanage.tool.pki.common.CORDA_TYPE_SEPARATOR
import com.r3.corda.networkmanage.tool.pki.common.CordaTypeSpecification
import com.r3.corda.networkmanage.tool.pki.config.file.CertificateConfigFile
import com.r3.corda.networkmanage.tool.pki.config.file.PkiToolConfigFile
import com.r3.corda.networkmanage.tool.pki.config.runtime.HsmKeyConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.HsmSigningKeyConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.LocalKeyStoreConfig
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsdefaults.NetworkServicesExitFlags
import com.typesafe.config.ConfigFactory
import picocli.CommandLine
import java.nio.file.Path
import kotlin.system.exitProcess

/** The certificate types of the hierarchy that a run without a config file generates. */
private val DEFAULT_HIERARCHY = listOf(CordaTypeSpecification.CORDA_TLS_CRL_SIGNER, CordaTypeSpecification.CORDA_ROOT,
        CordaTypeSpecification.CORDA_SUBORDINATE, CordaTypeSpecification.CORDA_IDENTITY_MANAGER, CordaTypeSpecification.CORDA_NETWORK_MAP)

/**
 * Generates the keys, certificates, certificate stores and CRLs of the config file, or of the default
 * hierarchy when no config file is given.
 */
@CommandLine.Command(name = "pki-tool", description = ["Generates keys, certificates and CRLs of a network PKI"])
class PkiToolCommand(private val ctx: LoggingContext) : Runnable {
    // picocli adds the options declared on this object to the command's own options.
    @CommandLine.Mixin
    val options = OptionalConfigFilePathArgsParser()

    override fun run() {
        val errors = options.validator()
        if (errors.isNotEmpty()) {
            errors.forEach { ctx.console.error(it) }
            // Every error is printed first, then the JVM exits with the ValidationError ordinal,
            // which is 1.
            exitProcess(NetworkServicesExitFlags.ValidationError.ordinal)
        }
        val configFile = options.configFile
        // Missing CRL settings are tolerated when the option asks for it, and always when no
        // config file was given, so the built-in hierarchy can run.
        val config = (configFile?.let { parseConfigFile(it) } ?: defaultConfigFile())
                .toPkiToolConfig(options.ignoreMissingCrl || configFile == null, ctx)
        val keysAndCertificates = config.keysAndCertificates.values
        // Gathers the HSM key stores that keys are put into or that signing keys come from.
        // distinct drops equal entries, so each one is initialised once.
        val hsmKeyStores = (keysAndCertificates.map { it.key }.filterIsInstance<HsmKeyConfig>().map { it.includeIn } +
                keysAndCertificates.map { it.certificate.signingKey }.filterIsInstance<HsmSigningKeyConfig>().map { it.keyStore }).distinct()
        // HSM stores are initialised here, before any generate call below reaches them.
        hsmKeyStores.forEach { it.initialise(ctx) }
        // Local stores and the initialised HSM stores together form the list that every generate
        // call searches.
        val keyStores = config.keyStores.values.filterIsInstance<LocalKeyStoreConfig>().map { it.keyStore } + hsmKeyStores
        val certificatesStores = config.certificatesStores.mapValues { it.value.loadStore() }

        // sortCertificates is given an empty list to work with. The same ordered result is then
        // passed to each generate call, together with the key stores and the loaded certificate
        // stores.
        val ordered = sortCertificates(keysAndCertificates, mutableListOf())
        ordered.forEach { it.generate(keyStores, ordered, certificatesStores, ctx) }

        // Certificate stores are written only after every certificate has been generated.
        certificatesStores.values.forEach { it.save() }
        // Both the key and its signing key are closed; for HSM keys this ends the session they
        // were used in.
        keysAndCertificates.forEach {
            it.key.close()
            it.certificate.signingKey.close()
        }
        ctx.console.info("The PKI has been generated.")
    }
}

/** The default hierarchy: its certificate types, with nothing else set. */
fun defaultConfigFile(): PkiToolConfigFile = PkiToolConfigFile(
        defaultPassword = null,
        certificates = DEFAULT_HIERARCHY.associate { it.alias to CertificateConfigFile(cordaTypeName = it.name) })

/**
 * Reads a HOCON config file. A `certificates` key `"alias::TYPE"` names a [CordaTypeSpecification]: the
 * certificate takes `alias`, or the type's own alias where it is empty, and TYPE as its cordaTypeName.
 */
fun parseConfigFile(file: Path): PkiToolConfigFile {
    // resolve() substitutes references, and unwrapped() turns the tree into plain maps and lists
    // for Jackson.
    val values = ConfigFactory.parseFile(file.toFile()).resolve().root().unwrapped()
    val certificates = (values["certificates"] as? Map<*, *>)?.entries?.associate { (key, value) ->
        val name = key as String
        // For example, "root::CORDA_ROOT" gives alias "root", while "::CORDA_ROOT" takes
        // CORDA_ROOT's own alias. Keys without the separator pass through unchanged.
        if (CORDA_TYPE_SEPARATOR !in name) {
            name to value
        } else {
            val type = name.substringAfter(CORDA_TYPE_SEPARATOR)
            // valueOf runs only when the alias part is empty, and it throws
            // IllegalArgumentException for an unknown TYPE.
            val alias = name.substringBefore(CORDA_TYPE_SEPARATOR).ifEmpty { CordaTypeSpecification.valueOf(type).alias }
            // `to` binds more loosely than `+`, so the added cordaTypeName replaces any
            // cordaTypeName already in the entry. A value that is not an object throws
            // ClassCastException. If two keys give the same alias, associate keeps the later one.
            alias to (value as Map<*, *>) + ("cordaTypeName" to type)
        }
    }
    // The rewritten certificates map replaces the original one before the whole tree is converted.
    return ObjectMapper().registerKotlinModule().convertValue(values + ("certificates" to certificates))
}
