// Stand-in for the lockdown pairing record of a wired iPhone (ids and PEM keys and certificates).
package com.evvelin.xcertplay.transport

/** What a wired pairing with the phone leaves to be stored. */
class LockdownPairRecord(
    val hostId: String,
    val systemBuid: String,
    val wifiMacAddress: String?,
    val storedDevicePublicKeyPem: ByteArray,
    val storedDeviceCertificatePem: ByteArray,
    val storedHostPrivateKeyPem: ByteArray,
    val storedHostCertificatePem: ByteArray,
    val storedRootPrivateKeyPem: ByteArray,
    val storedRootCertificatePem: ByteArray,
)
