package com.company.product.direct.client.exception;

/**
 * A failure of a remote ExtDirect call, reported by the server or met on the way to it.
 */
public class RpcException extends RuntimeException {

    /**
     * @param message the failure message, usually the server's
     */
    public RpcException(String message) {
        super(message);
    }

    /**
     * @param cause the failure met on the way to the server
     */
    public RpcException(Throwable cause) {
        super(cause);
    }
}
