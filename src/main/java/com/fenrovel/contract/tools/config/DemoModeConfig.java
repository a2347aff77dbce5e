package com.fenrovel.contract.tools.config;

import org.springframework.context.annotation.Configuration;

@Configuration
public class DemoModeConfig {
}
