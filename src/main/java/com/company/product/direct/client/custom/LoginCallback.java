package com.company.product.direct.client.custom;

/**
 * Callback that logs the client in again when the server reports that the session is not logged in.
 */
public interface LoginCallback {

    /**
     * Logs in again, typically by calling the remote login service.
     *
     * @throws Exception if the login failed
     */
    void login() throws Exception;
}
