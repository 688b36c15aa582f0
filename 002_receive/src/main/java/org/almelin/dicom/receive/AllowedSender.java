package org.almelin.dicom.receive;

import java.net.InetAddress;
import java.util.Optional;

/**
 * A sender allowed to store on this receiver. As on a PACS, a sender is identified by its AE title
 * and by the address it comes from.
 *
 * @param aeTitle who the device claims to be - it is given by the other machine itself.
 * @param ipAddress the literal IP address the device connects from; it must be set for the entry
 *     to be valid.
 */
public record AllowedSender(String aeTitle, String ipAddress) {

  private static final char SEPARATOR = '@';

  /** Whether the calling AE title and the remote address both match this entry. */
  public boolean matches(String callingAet, InetAddress remote) {
    // The AE title must match exactly, case included. An address that is blank or not a literal IP
    // never matches, so such an entry admits no one.
    return aeTitle.equals(callingAet)
        && parseIp(ipAddress).filter(remote::equals).isPresent();
  }

  /** Whether this entry may be saved at all - see {@link ReceiveSettings#firstError}. */
  public boolean isValid() {
    return ReceiveSettings.isValidAeTitle(aeTitle) && parseIp(ipAddress).isPresent();
  }

  /** Used in preferences, where each entry reads {@code AETITLE@192.168.1.10}. */
  String encode() {
    return aeTitle + SEPARATOR + ipAddress;
  }

  static Optional<AllowedSender> decode(String text) {
    // The last '@' is used, so an AE title that itself contains '@' still decodes. An index below
    // 1 means there is no separator or the AE title is empty.
    int index = text.lastIndexOf(SEPARATOR);
    if (index < 1) {
      return Optional.empty();
    }
    AllowedSender sender =
        new AllowedSender(text.substring(0, index).trim(), text.substring(index + 1).trim());
    return sender.isValid() ? Optional.of(sender) : Optional.empty();
  }

  static Optional<InetAddress> parseIp(String text) {
    try {
      // ofLiteral only parses numeric IPv4 or IPv6 text and never does a DNS lookup. A host name
      // throws and gives empty.
      return text == null || text.isBlank()
          ? Optional.empty()
          : Optional.of(InetAddress.ofLiteral(text.trim()));
    } catch (IllegalArgumentException e) {
      return Optional.empty();
    }
  }
}
