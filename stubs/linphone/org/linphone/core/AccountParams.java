/*
 * Stand-in for linphone-sdk (org.linphone.core), which no reachable registry serves. Not the SIP
 * engine: only the members that SipManager calls, with no signalling or media. See README.md.
 */
package org.linphone.core;

/** What an account registers as, and where. */
public class AccountParams {
  private Address identity;
  private boolean registerEnabled;

  AccountParams() {}

  public void setIdentityAddress(Address a) { identity = a; }
  public Address getIdentityAddress() { return identity; }
  /** The provider's registrar is not rebuilt, so its address is not used. */
  public void setServerAddress(Address a) {}
  public void setRegisterEnabled(boolean on) { registerEnabled = on; }
  public boolean isRegisterEnabled() { return registerEnabled; }
}
