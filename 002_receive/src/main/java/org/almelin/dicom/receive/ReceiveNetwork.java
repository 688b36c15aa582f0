package org.almelin.dicom.receive;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the receive preference page needs to show about the network, with no swing and no knowledge of DICOM. */
final class ReceiveNetwork {

  /** Short, because it only ever checks the local machine. */
  private static final int CONNECT_TIMEOUT_MS = 2_000;

  /**
   * Holds only static helpers and is never instantiated.
   */
  private ReceiveNetwork() {}

  /**
   * Every site-local IPv4 address of the interfaces that are up and not loopback. Setups with both
   * WiFi and Ethernet get more than one.
   */
  static List<String> localAddresses() {
    List<String> out = new ArrayList<>();
    try {
      for (NetworkInterface card : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!card.isUp() || card.isLoopback()) {
          continue;
        }
        for (InetAddress address : Collections.list(card.getInetAddresses())) {
          // Only site-local IPv4 addresses (10.x, 172.16-31.x, 192.168.x) are listed. Public,
          // link-local and IPv6 addresses are left out.
          if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
            out.add(address.getHostAddress());
          }
        }
      }
      return out;
    } catch (SocketException e) {
      // listing interfaces can rarely fail; the field then simply stays empty
      return List.of();
    }
  }

  /** Whether something answers on this host and port - a connect is the only honest test. */
  static boolean isListening(String host, int port) {
    // The socket is closed whether or not the connect succeeds. A refusal, or no answer within 2
    // s, counts as not listening.
    try (Socket probe = new Socket()) {
      probe.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
