package com.galrevex.sdk;

/**
 * Receives the result of a classic bluetooth (pairing) unlock.
 */
interface IInternalBTCCallback {
    void onUnlockStatus(VPError result);
}
