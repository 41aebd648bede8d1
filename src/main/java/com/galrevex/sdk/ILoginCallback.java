package com.galrevex.sdk;

import java.util.List;

/**
 * Callback that receives the result of a login and the user's credentials
 */
public interface ILoginCallback {
    /**
     * @see VPError
     * @param result VPError object containing the status of this operation; code 0 on success
     * @param credentials the user's credentials, null when the login failed
     */
    void onLogin(VPError result, List<VPCredential> credentials);
}
