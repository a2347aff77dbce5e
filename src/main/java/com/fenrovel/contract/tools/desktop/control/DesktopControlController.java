/*
 * Exposes the control client as REST endpoints under /api/desktop/control: reading status,
 * checking for updates, toggling telemetry, reporting runtime events and sending feedback. Each
 * handler delegates to the one shared client.
 */
package com.fenrovel.contract.tools.desktop.control;

import java.util.Collections;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/desktop/control")
public class DesktopControlController {
  private final DesktopControlClient client;
  public DesktopControlController(DesktopControlClient client) { this.client = client; }
  @GetMapping public Map<String,Object> status() { return client.status(); }
  /**
   * A failed check surfaces as the client's IllegalStateException.
   */
  @PostMapping("/check-update") public Map<String,Object> check() { return client.checkUpdate(); }
  /**
   * Only a JSON boolean true enables telemetry; a missing value, false, or the string "true"
   * disables it.
   */
  @PutMapping("/telemetry") public Map<String,Object> telemetry(@RequestBody Map<String,Object> body) { client.setTelemetryEnabled(Boolean.TRUE.equals(body.get("enabled"))); return client.status(); }
  /**
   * Answers accepted at once. The send itself is asynchronous, and it is skipped when telemetry is
   * off.
   */
  @PostMapping("/runtime-event") public Map<String,Object> runtimeEvent(@RequestBody Map<String,Object> body) { client.reportRuntimeEvent(body); return Collections.singletonMap("accepted", true); }
  @PostMapping("/feedback") public Map<String,Object> feedback(@RequestBody Map<String,Object> body) { return client.submitFeedback(body); }
}
