package com.fenrovel.contract.tools.desktop;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "zx.desktop.data-directory=${java.io.tmpdir}/desktop-core-test-${random.uuid}")
class DesktopCoreApplicationTests {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsAndServesTheLocalEndpointsWithoutDatabaseOrControlService() {
        assertThat(rest.getForEntity("/api/desktop/control", String.class).getStatusCodeValue()).isEqualTo(200);
    }
}
