/*
 * Stand-in for linphone-sdk (org.linphone.core), which no reachable registry serves. Not the SIP
 * engine: only the members that SipManager calls, with no signalling or media. See README.md.
 */
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A SIP address, sip:user@host[:port] or sip:host[:port]. */
public class Address {
  private static final Pattern SIP = Pattern.compile("sip:(?:([^@:\\s]+)@)?([^@:\\s]+)(?::\\d{1,5})?");

  private final String username, domain;
  private String displayName;

  private Address(String username, String domain) {
    this.username = username;
    this.domain = domain;
  }

  /** Null when the text is not such an address. */
  static Address parse(String text) {
    Matcher m = text == null ? null : SIP.matcher(text);
    if (m == null || !m.matches()) return null;
    return new Address(m.group(1), m.group(2));
  }

  public String getUsername() { return username; }
  public String getDomain() { return domain; }
  public String getDisplayName() { return displayName; }
  public void setDisplayName(String name) { displayName = name; }
  /** There is no signalling here, so the transport changes nothing. */
  public void setTransport(TransportType t) {}
}
