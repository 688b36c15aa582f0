/*
 * Checks ReceiveSettings and AllowedSender without the network: how sender entries match and
 * decode, how properties round-trip and fall back when broken, and which field firstError names
 * first. The helper builds enabled settings with a fixed storage folder, so each case varies only
 * the values it tests.
 */
package org.almelin.dicom.receive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class ReceiveSettingsTest {

  private static ReceiveSettings settings(String aet, int port, String listen,
      List<AllowedSender> senders, int associations, long maxBytes) {
    return new ReceiveSettings(true, aet, port, listen, senders, Path.of("/data/received"),
        associations, maxBytes, false);
  }

  @Test
  void senderMatchesExactTitleAndLiteralAddress() {
    InetAddress local = InetAddress.ofLiteral("127.0.0.1");
    assertTrue(new AllowedSender("CT1", "127.0.0.1").matches("CT1", local));
    assertFalse(new AllowedSender("CT1", "127.0.0.1").matches("ct1", local));
    assertFalse(new AllowedSender("CT1", "10.0.0.1").matches("CT1", local));
    assertFalse(new AllowedSender("CT1", "localhost").matches("CT1", local));
    assertFalse(new AllowedSender("CT1", "").matches("CT1", local));
  }

  @Test
  void senderDecodesAtTheLastSeparatorAndDropsInvalidEntries() {
    // The entry is split at its last @ and both parts are trimmed, so "A@B" stays the AE title.
    assertEquals(Optional.of(new AllowedSender("A@B", "10.1.2.3")),
        AllowedSender.decode(" A@B @ 10.1.2.3 "));
    // An empty title, a missing separator or a host name instead of an IP literal drop the entry.
    assertEquals(Optional.empty(), AllowedSender.decode("@10.1.2.3"));
    assertEquals(Optional.empty(), AllowedSender.decode("CT1"));
    assertEquals(Optional.empty(), AllowedSender.decode("CT1@scanner.local"));
  }

  @Test
  void propertiesRoundTripAndFallBackToDefaults() {
    ReceiveSettings original = settings("RECV", 104, "127.0.0.1",
        List.of(new AllowedSender("CT1", "10.0.0.5"), new AllowedSender("MR", "::1")), 2,
        3L * 1024 * 1024);
    assertEquals(original, ReceiveSettings.fromProperties(original.toProperties()));

    Properties broken = new Properties();
    // An unreadable port falls back to the default, and the invalid sender entry is dropped while
    // the valid one is kept.
    broken.setProperty("port", "eleven");
    broken.setProperty("allowed.senders", "CT1@10.0.0.5;nonsense");
    ReceiveSettings loaded = ReceiveSettings.fromProperties(broken);
    assertEquals(ReceiveSettings.DEFAULT_PORT, loaded.port());
    assertEquals(List.of(new AllowedSender("CT1", "10.0.0.5")), loaded.allowedSenders());
    // Without an enabled key the loaded settings are disabled.
    assertFalse(loaded.enabled());
  }

  @Test
  void firstErrorNamesTheFirstInvalidField() {
    List<AllowedSender> ok = List.of(new AllowedSender("CT1", "10.0.0.5"));
    long mb = 1024 * 1024;
    assertEquals(Optional.empty(), settings("RECV", 104, "", ok, 1, mb).firstError());
    // Both the title, which has a backslash, and port 0 are invalid here, so the title is checked
    // before the port.
    assertEquals(Optional.of("receive.error.ae.title"),
        settings("A\\B", 0, "", ok, 1, mb).firstError());
    // Seventeen characters is one more than the title allows.
    assertEquals(Optional.of("receive.error.ae.title"),
        settings("SEVENTEEN_CHARS_X", 104, "", ok, 1, mb).firstError());
    // Port 65536 is out of range and is named even though the listen address "host" is invalid as
    // well, so the port is checked before the address.
    assertEquals(Optional.of("receive.error.port"),
        settings("RECV", 65536, "host", ok, 1, mb).firstError());
    assertEquals(Optional.of("receive.error.listen.address"),
        settings("RECV", 104, "host", ok, 1, mb).firstError());
    // A sender with an empty address is invalid.
    assertEquals(Optional.of("receive.error.sender"),
        settings("RECV", 104, "", List.of(new AllowedSender("CT1", "")), 1, mb).firstError());
    // 1 MiB passes as the size limit, and one byte less fails.
    assertEquals(Optional.of("receive.error.limits"),
        settings("RECV", 104, "", ok, 1, mb - 1).firstError());
  }
}
