/*
 * Stand-in for linphone-sdk (org.linphone.core), which no reachable registry serves. Not the SIP
 * engine: only the members that SipManager calls, with no signalling or media. See README.md.
 */
package org.linphone.core;

/** The one factory of cores, addresses and credentials. */
public class Factory {
  private static final Factory INSTANCE = new Factory();

  private Factory() {}

  public static Factory instance() { return INSTANCE; }

  public void setDebugMode(boolean enabled, String tag) {}

  public Core createCore(String configPath, String factoryConfigPath, Object context) { return new Core(); }

  public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1,
                                 String realm, String domain, String algorithm) {
    return new AuthInfo(username, userid, passwd, ha1, realm, domain, algorithm);
  }

  /** Null when the text is not a SIP address. */
  public Address createAddress(String address) { return Address.parse(address); }
}
