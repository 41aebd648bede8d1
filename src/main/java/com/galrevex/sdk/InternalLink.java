package com.galrevex.sdk;

/**
 * Link messages that the web service hands over for one credential, to be pushed to its reader.
 */
class InternalLink
{
    // Comma-separated hex messages, each written to the message push characteristic in turn.
    public String messages;
}
