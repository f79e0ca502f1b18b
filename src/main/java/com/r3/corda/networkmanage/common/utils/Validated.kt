package com.r3.corda.networkmanage.common.utils

/** Something that can tell what is wrong with it. */
interface Validated {
    /** The problems found, one message each; empty when there is none. */
    fun validator(): List<String>
}
