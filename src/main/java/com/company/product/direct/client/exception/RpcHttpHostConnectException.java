package com.company.product.direct.client.exception;

/**
 * The server could not be connected to, e.g. nothing listens on its port.
 */
public class RpcHttpHostConnectException extends RpcException {

    public RpcHttpHostConnectException(Throwable cause) {
        super(cause);
    }
}
