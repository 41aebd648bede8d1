package com.galrevex.sdk;

/**
 * One audit record read from a reader after an unlock, as it is reported to the web service.
 */
class InternalAudit
{
    // The decrypted audit trail as hex
    public String event;
    // The PIN id of the credential used for the unlock
    public String genvizpin;
    public String serial;
    // Milliseconds since the unix epoch when the record was read
    public long timestamp;
}
