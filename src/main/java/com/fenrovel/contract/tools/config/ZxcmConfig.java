/*
 * Holds the settings bound from properties under the "zxcm" prefix; the upload root path is
 * "./data" unless configured.
 */
package com.fenrovel.contract.tools.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "zxcm")
public class ZxcmConfig {

    private FileUpload fileUpload = new FileUpload();

    @Data
    public static class FileUpload {
        private String rootPath = "./data";
    }
}
