package com.r3.enm.nsdefaults

/** The exit codes of the network services, by ordinal. */
enum class NetworkServicesExitFlags {
    /**
     * The ordinals are the exit codes: Success is 0 and ValidationError is 1. Reordering the
     * entries changes both codes.
     */
    Success,
    ValidationError
}
