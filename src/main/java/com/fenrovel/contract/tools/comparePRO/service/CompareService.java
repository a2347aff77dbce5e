package com.fenrovel.contract.tools.comparePRO.service;

import com.fenrovel.contract.tools.comparePRO.model.CompareTask;

public interface CompareService {

    CompareTask getTaskStatus(String taskId);
}
