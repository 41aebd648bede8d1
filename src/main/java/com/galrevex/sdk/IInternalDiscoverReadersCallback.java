package com.galrevex.sdk;

import java.util.List;

/**
 * Callback that receives the readers seen while discovering, about once a second
 */
public interface IInternalDiscoverReadersCallback {
    /**
     * @param readers the readers seen in the last moments of the scan
     */
    void onDiscoverReaders(List<VPReader> readers);
}
