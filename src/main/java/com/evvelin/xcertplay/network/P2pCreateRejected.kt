package com.evvelin.xcertplay.network

import java.io.IOException

/** The system refused to create the Wi-Fi Direct group; [code] is the WifiP2pManager failure reason. */
class P2pCreateRejected(val code: Int, message: String) : IOException(message)
