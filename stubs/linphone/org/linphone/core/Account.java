/*
 * Stand-in for linphone-sdk (org.linphone.core), which no reachable registry serves. Not the SIP
 * engine: only the members that SipManager calls, with no signalling or media. See README.md.
 */
package org.linphone.core;

/** A SIP account of a Core; its registration changes are told to the Core's listeners. */
public class Account {
  private final AccountParams params;

  Account(AccountParams params) { this.params = params; }

  public AccountParams getParams() { return params; }

  void setState(Core core, RegistrationState s, String message) {
    core.notifyRegistration(this, s, message);
  }
}
