package com.r3.corda.networkmanage.common.signer

import org.bouncycastle.operator.ContentSigner
import java.security.cert.X509Certificate

/** Signs on behalf of a certificate's subject. */
interface Signer {
    /** A signer whose key is ready to use. */
    interface AuthenticatedSigner {
        /** The certificate of the signing key. */
        val certificate: X509Certificate

        /** A content signer over the signing key. */
        fun contentSigner(): ContentSigner
    }
}
