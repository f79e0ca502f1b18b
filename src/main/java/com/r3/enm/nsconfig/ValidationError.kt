package com.r3.enm.nsconfig

/** A configuration problem, told to the user by [msg]. */
data class ValidationError(val msg: String)
