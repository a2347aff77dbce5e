package com.fenrovel.contract.tools.comparePRO.model;

import lombok.Data;

@Data
public class CompareTask {

    private Status status;
    private String errorCode;
    private String errorMessage;

    public enum Status {
        COMPLETED, FAILED, TIMEOUT, CANCELLED
    }
}
