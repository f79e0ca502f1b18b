package com.r3.corda.networkmanage.tool.pki

import com.r3.enm.logging.LoggingContext
import net.corda.core.crypto.Crypto
import picocli.CommandLine
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import java.security.cert.X509Certificate

/** Runs the tool in this JVM, as Main joins it. */
fun runTool(vararg args: String) {
    // Registers Bouncy Castle first; repeat calls add no second provider.
    Crypto.registerProviders()
    CommandLine.run(PkiToolCommand(ctx = LoggingContext()), *args)
}

/** Runs Main in a new JVM in [dir]; returns its exit code and output. */
fun runMain(dir: Path, vararg args: String): Pair<Int, String> {
    val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
    // Passing this JVM's class path lets the child find the test and stub classes.
    val command = listOf(java, "-cp", System.getProperty("java.class.path"), "com.r3.corda.networkmanage.tool.pki.MainKt") + args
    // Relative paths in the child resolve against [dir]; standard error joins the output.
    val process = ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start()
    // Reading all output before waitFor keeps a full pipe from stalling the child.
    val output = process.inputStream.bufferedReader().readText()
    return process.waitFor() to output
}

/** Writes [text] as the config file [name] in this folder. */
fun Path.config(text: String, name: String = "pki.conf"): String = resolve(name).also { Files.writeString(it, text) }.toString()

fun loadKeyStore(path: Path, password: String = "password"): KeyStore =
        KeyStore.getInstance("JKS").apply { Files.newInputStream(path).use { load(it, password.toCharArray()) } }

fun loadCrl(path: Path): X509CRL = Files.newInputStream(path).use { CertificateFactory.getInstance("X.509").generateCRL(it) as X509CRL }

fun KeyStore.chain(alias: String): List<X509Certificate> = getCertificateChain(alias).map { it as X509Certificate }

/** The common name of the subject. */
val X509Certificate.cn: String get() = subjectX500Principal.name.substringAfter("CN=").substringBefore(",")
