/*
 * Declares picocli options for an optional config file path and a flag for ignoring missing CRL
 * configuration. The Validated contract checks the path and turns its problems into readable error
 * messages.
 */
package com.r3.corda.networkmanage.tool.pki

import com.r3.corda.networkmanage.common.utils.Validated
import net.corda.core.internal.exists
import picocli.CommandLine
import java.nio.file.Files
import java.nio.file.Path

@CommandLine.Command(description = ["Parse configuration file. Checks if it exists and, if it does, that it is readable"])
class OptionalConfigFilePathArgsParser : Validated {
    @CommandLine.Option(names = ["--config-file", "-f"], required = false, paramLabel = "FILE", description = ["The path to the config file"])
    var configFile: Path? = null

    @CommandLine.Option(names = ["--ignore-missing-crl", "-i"], required = false, paramLabel = "BOOLEAN", description = ["Ignore missing CRL configuration"])
    var ignoreMissingCrl: Boolean = false

    /**
     * With no path given, the result is empty. A nonexistent path yields both messages, because
     * Files.isReadable also returns false for a missing file.
     */
    override fun validator(): List<String> {
        return configFile?.let {
            val res = arrayListOf<String>()
            if (!it.exists()) {
                res += "Config file ${it.toAbsolutePath().normalize()} does not exist!"
            }
            if (!Files.isReadable(it)) {
                res += "Config file ${it.toAbsolutePath().normalize()} is not readable"
            }
            res
        } ?: emptyList()
    }
}
