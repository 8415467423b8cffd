// Stand-in for the CarPlay accessory authentication (the head unit's MFi certificate and key).
package com.evvelin.xcertplay

import android.content.Context
import java.security.KeyPair
import java.security.KeyPairGenerator

/**
 * Holds the accessory identity the sessions authenticate with. The stand-in creates its own key
 * pair once per process instead of loading the head unit's certificate.
 */
object CarPlayAuth {
    @Volatile
    var identity: KeyPair? = null
        private set

    /** Loads the identity once; throws when it cannot be created, which blocks automatic starts. */
    @Synchronized
    fun ensure(context: Context) {
        if (identity != null) return
        identity = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    }
}
