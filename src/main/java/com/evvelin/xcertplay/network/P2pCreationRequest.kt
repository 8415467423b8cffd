package com.evvelin.xcertplay.network

/**
 * One createGroup call: what was asked for, and its answer. Only the first answer counts
 * ([answered]); a refusal is kept in [result]. Both are guarded by the manager's stateLock.
 */
class P2pCreationRequest(val mode: P2pCreationMode, val frequencyMHz: Int?) {
    var answered = false
    var result: P2pCreateRejected? = null
}
