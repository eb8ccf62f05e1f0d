/*
 * Stand-in for linphone-sdk (org.linphone.core), which no reachable registry serves. Not the SIP
 * engine: only the members that SipManager calls, with no signalling or media. See README.md.
 */
package org.linphone.core;

/** Listener of a Core; each method does nothing unless overridden. */
public class CoreListenerStub {
  public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}
  public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}
}
