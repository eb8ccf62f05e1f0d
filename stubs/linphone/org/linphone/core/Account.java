/*
 * Stand-in for linphone-sdk (org.linphone.core), which no reachable registry serves. Not the SIP
 * engine: only the members that SipManager calls, with no signalling or media. See README.md.
 */
package org.linphone.core;

/** A SIP account of a Core. */
public class Account {
  private final AccountParams params;

  Account(AccountParams params) { this.params = params; }

  public AccountParams getParams() { return params; }
}
