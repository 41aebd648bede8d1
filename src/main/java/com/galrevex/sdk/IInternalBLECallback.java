/*
 * Callbacks delivering audit, unlock and link results, each with a VPError.
 */
package com.galrevex.sdk;

interface IInternalBLECallback {
    void onReceiveAudit(VPError result, InternalAudit audit);
    void onUnlockStatus(VPError result);
    void onCompleteLink(VPError result, InternalLink pin);
}
