package com.company.product.direct.client.exception;

/**
 * The server denied the call because the session is not logged in.
 */
public class RpcNotLoggedException extends RpcException {

    public RpcNotLoggedException() {
        super("not logged in");
    }
}
