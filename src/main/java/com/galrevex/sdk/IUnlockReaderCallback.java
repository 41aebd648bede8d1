package com.galrevex.sdk;

/**
 * Callback that receives the result of a reader unlock
 */
public interface IUnlockReaderCallback {
    /**
     *
     * @see VPError
     * @param result VPError object containing the status of this operation
     * @param credential VPCredential object related to this operation
     */
    void onUnlockReader(VPError result,  VPCredential credential);
}
