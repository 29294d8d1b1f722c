package com.company.product.direct.dto;

/**
 * The outcome of an ExtDirect remoting response; its result is read from "data" by the caller.
 */
public class ExtDirectApiResponse {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
