/*
 * Maps configured extended key usage names to Bouncy Castle KeyPurposeId objects. Each enum
 * constant wraps one KeyPurposeId, and parseKeyPurposes turns a list of constants into the
 * matching list of ids.
 */
package com.r3.corda.networkmanage.tool.pki.common

import org.bouncycastle.asn1.x509.KeyPurposeId

/**
 * Returns a list of key purpose ids corresponding to the given key purposes.
 */
fun parseKeyPurposes(keyPurposes: List<KeyPurposeEnum>): List<KeyPurposeId> {
    // Keeps input order and duplicates, and an empty list gives an empty list; for example,
    // [SERVER_AUTH, CLIENT_AUTH] yields [id_kp_serverAuth, id_kp_clientAuth].
    return keyPurposes.map { it.value }
}

/** An extended key usage, with its Bouncy Castle KeyPurposeId as [value]. */
enum class KeyPurposeEnum(val value: KeyPurposeId) {
    /**
     * Unlike the other constants, this is the X.509 wildcard purpose that stands for any extended
     * key usage rather than one specific use.
     */
    ANY_EXTENDED_KEY_USAGE(KeyPurposeId.anyExtendedKeyUsage),
    SERVER_AUTH(KeyPurposeId.id_kp_serverAuth),
    CLIENT_AUTH(KeyPurposeId.id_kp_clientAuth),
    CODE_SIGNING(KeyPurposeId.id_kp_codeSigning),
    EMAIL_PROTECTION(KeyPurposeId.id_kp_emailProtection),
    IPSEC_END_SYSTEM(KeyPurposeId.id_kp_ipsecEndSystem),
    IPSEC_TUNNEL(KeyPurposeId.id_kp_ipsecTunnel),
    IPSEC_USER(KeyPurposeId.id_kp_ipsecUser),
    TIME_STAMPING(KeyPurposeId.id_kp_timeStamping),
    OCSP_SIGNING(KeyPurposeId.id_kp_OCSPSigning),
    DVCS(KeyPurposeId.id_kp_dvcs),
    SBGP_CERT_A_A_SERVER_AUTH(KeyPurposeId.id_kp_sbgpCertAAServerAuth),
    SCVP_RESPONDER(KeyPurposeId.id_kp_scvp_responder),
    EAP_OVER_PPP(KeyPurposeId.id_kp_eapOverPPP),
    EAP_OVER_LAN(KeyPurposeId.id_kp_eapOverLAN),
    SCVP_SERVER(KeyPurposeId.id_kp_scvpServer),
    SCVP_CLIENT(KeyPurposeId.id_kp_scvpClient),
    IPSEC_IKE(KeyPurposeId.id_kp_ipsecIKE),
    CAPWAP_AC(KeyPurposeId.id_kp_capwapAC),
    CAPWAP_WTP(KeyPurposeId.id_kp_capwapWTP)
}
