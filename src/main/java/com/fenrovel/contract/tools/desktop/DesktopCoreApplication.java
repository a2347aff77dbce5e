/*
 * Boots a Spring application that scans the desktop and comparePRO packages, skips automatic JDBC
 * data source setup, turns on scheduled tasks such as the control client's heartbeat, and imports
 * two extra configuration classes.
 */
package com.fenrovel.contract.tools.desktop;

import com.fenrovel.contract.tools.config.DemoModeConfig;
import com.fenrovel.contract.tools.config.ZxcmConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(
    scanBasePackages = {"com.fenrovel.contract.tools.desktop", "com.fenrovel.contract.tools.comparePRO"},
    exclude = DataSourceAutoConfiguration.class)
@EnableScheduling
@Import({ZxcmConfig.class, DemoModeConfig.class})
public class DesktopCoreApplication {

  public static void main(String[] args) {
    SpringApplication app = new SpringApplication(DesktopCoreApplication.class);
    // The shutdown hook lets the context close its beans when the JVM exits.
    app.setRegisterShutdownHook(true);
    app.run(args);
  }
}
