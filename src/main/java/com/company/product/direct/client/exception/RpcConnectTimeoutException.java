package com.company.product.direct.client.exception;

/**
 * The connection to the server timed out.
 */
public class RpcConnectTimeoutException extends RpcException {

    public RpcConnectTimeoutException(Throwable cause) {
        super(cause);
    }
}
