/*
 * Stand-in for linphone-sdk (org.linphone.core), which no reachable registry serves. Not the SIP
 * engine: only the members that SipManager calls, with no signalling or media. See README.md.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accounts, credentials and calls. Listeners are told of every change at once, on the caller's
 * thread. The provider's registrar is not rebuilt: an account that registers is registered.
 */
public class Core {
  private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
  private final List<Account> accounts = new ArrayList<>();
  private final List<AuthInfo> authInfos = new ArrayList<>();
  private Account defaultAccount;
  private boolean micEnabled = true;
  private final AudioDevice[] audioDevices = {
    new AudioDevice(AudioDevice.Type.Earpiece), new AudioDevice(AudioDevice.Type.Speaker) };

  Core() {}

  public void addListener(CoreListenerStub l) { listeners.add(l); }
  public void start() {}
  public void setNativeRingingEnabled(boolean on) {}

  public AccountParams createAccountParams() { return new AccountParams(); }
  public Account createAccount(AccountParams params) { return new Account(params); }
  public void addAuthInfo(AuthInfo info) { authInfos.add(info); }
  public void clearAllAuthInfo() { authInfos.clear(); }
  public void setDefaultAccount(Account a) { defaultAccount = a; }

  public void addAccount(Account a) {
    accounts.add(a);
    if (a.getParams().isRegisterEnabled()) notifyRegistration(a, RegistrationState.Ok, "Registration successful");
  }

  public void clearAccounts() {
    List<Account> removed = new ArrayList<>(accounts);
    accounts.clear();
    defaultAccount = null;
    for (Account a : removed) notifyRegistration(a, RegistrationState.Cleared, "Unregistration done");
  }

  /** "1234" becomes sip:1234@ the default account's domain, "user@host" becomes sip:user@host. */
  public Address interpretUrl(String url, boolean applyInternationalPrefix) {
    String u = url == null ? "" : url.trim();
    if (u.isEmpty()) return null;
    if (!u.startsWith("sip:")) {
      if (!u.contains("@")) {
        if (defaultAccount == null) return null;
        u += "@" + defaultAccount.getParams().getIdentityAddress().getDomain();
      }
      u = "sip:" + u;
    }
    return Address.parse(u);
  }

  public CallParams createCallParams(Call call) {
    return call == null || call.getParams() == null ? new CallParams() : new CallParams(call.getParams());
  }

  public Call inviteAddressWithParams(Address remote, CallParams params) {
    Call call = new Call(this, remote, Call.Dir.Outgoing, params);
    call.setState(Call.State.OutgoingInit, "Starting outgoing call");
    call.setState(Call.State.OutgoingProgress, "Outgoing call in progress");
    call.setState(Call.State.OutgoingRinging, "Remote ringing");
    return call;
  }

  /** The network's side: a call comes in from the given address. */
  public Call receiveIncomingCall(Address from) {
    Call call = new Call(this, from, Call.Dir.Incoming, null);
    call.setState(Call.State.IncomingReceived, "Incoming call");
    return call;
  }

  public void setMicEnabled(boolean on) { micEnabled = on; }
  public boolean isMicEnabled() { return micEnabled; }
  public AudioDevice[] getAudioDevices() { return audioDevices.clone(); }

  private void notifyRegistration(Account a, RegistrationState s, String message) {
    for (CoreListenerStub l : listeners) l.onAccountRegistrationStateChanged(this, a, s, message);
  }

  void notifyCallState(Call call, Call.State s, String message) {
    for (CoreListenerStub l : listeners) l.onCallStateChanged(this, call, s, message);
  }
}
