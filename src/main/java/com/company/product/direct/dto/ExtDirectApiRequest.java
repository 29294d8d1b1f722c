/*
 * Collects the fields of one ExtDirect request through setters that each return this, so a request
 * is built in one chained expression. The class has no getters.
 */
package com.company.product.direct.dto;

import java.util.List;

/**
 * The JSON body of an ExtDirect remoting request.
 */
public class ExtDirectApiRequest {
    private String action;
    private String method;
    private List<Object> data;
    /**
     * Only makeRpc sets this, so it stays null on a request built without calling it.
     */
    private String type;
    private String tid;
    private String sid;
    private String client;

    public ExtDirectApiRequest setAction(String action) {
        this.action = action;
        return this;
    }

    public ExtDirectApiRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public ExtDirectApiRequest setData(List<Object> data) {
        this.data = data;
        return this;
    }

    public ExtDirectApiRequest setTid(String tid) {
        this.tid = tid;
        return this;
    }

    public ExtDirectApiRequest setSid(String sid) {
        this.sid = sid;
        return this;
    }

    public ExtDirectApiRequest setClient(String client) {
        this.client = client;
        return this;
    }

    /**
     * Marks the request as a remote procedure call.
     */
    public ExtDirectApiRequest makeRpc() {
        // Fixed value; calling makeRpc twice leaves the same result.
        this.type = "rpc";
        return this;
    }
}
