/*
 * Holds the desktop settings bound from properties under the "zx.desktop" prefix. Each field keeps
 * its default when no property is given. The control client reads several of these values on every
 * request, and it changes the telemetry flag at runtime. Because this is a shared singleton, that
 * change is seen by every later reader.
 */
package com.fenrovel.contract.tools.desktop.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "zx.desktop")
public class DesktopCoreProperties {

  private int protocolVersion = 2;
  private int bundledLimit = 5;
  /**
   * Defaults to empty, not null.
   */
  private String sessionToken = "";
  /**
   * Empty by default; the control client treats a blank value as "./data" when it stores its
   * client id.
   */
  private String dataDirectory = "";
  /**
   * Off by default. Calling setTelemetryEnabled on the control client changes it in memory only.
   * The heartbeat and report methods check it on every call, so a change takes effect from their
   * next run.
   */
  private boolean telemetryEnabled = false;
  private String controlBaseUrl = "https://control.example";
  /**
   * Sent in the User-Agent header, in every request body, and as currentVersion in status().
   */
  private String appVersion = "0.0.0";
  private String osName = "win32";
  private String architecture = "x64";
  private String releaseChannel = "stable";

  public int getProtocolVersion() {
    return protocolVersion;
  }

  public void setProtocolVersion(int protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  public int getBundledLimit() {
    return bundledLimit;
  }

  public void setBundledLimit(int bundledLimit) {
    this.bundledLimit = bundledLimit;
  }

  public String getSessionToken() {
    return sessionToken;
  }

  public void setSessionToken(String sessionToken) {
    this.sessionToken = sessionToken;
  }

  public String getDataDirectory() {
    return dataDirectory;
  }

  public void setDataDirectory(String dataDirectory) {
    this.dataDirectory = dataDirectory;
  }

  public boolean isTelemetryEnabled() {
    return telemetryEnabled;
  }

  public void setTelemetryEnabled(boolean telemetryEnabled) {
    this.telemetryEnabled = telemetryEnabled;
  }

  public String getControlBaseUrl() {
    return controlBaseUrl;
  }

  public void setControlBaseUrl(String controlBaseUrl) {
    this.controlBaseUrl = controlBaseUrl;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  public String getOsName() {
    return osName;
  }

  public void setOsName(String osName) {
    this.osName = osName;
  }

  public String getArchitecture() {
    return architecture;
  }

  public void setArchitecture(String architecture) {
    this.architecture = architecture;
  }

  public String getReleaseChannel() {
    return releaseChannel;
  }

  public void setReleaseChannel(String releaseChannel) {
    this.releaseChannel = releaseChannel;
  }
}
