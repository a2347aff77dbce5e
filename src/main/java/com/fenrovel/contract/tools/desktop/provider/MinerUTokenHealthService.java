package com.fenrovel.contract.tools.desktop.provider;

import org.springframework.stereotype.Service;

@Service
public class MinerUTokenHealthService {
}
