/*
 * Stand-in for linphone-sdk (org.linphone.core), which no reachable registry serves. Not the SIP
 * engine: only the members that SipManager calls, with no signalling or media. See README.md.
 */
package org.linphone.core;

/** Credentials for a realm, kept as given. */
public class AuthInfo {
  private final String username, userid, password, ha1, realm, domain, algorithm;

  AuthInfo(String username, String userid, String password, String ha1, String realm, String domain, String algorithm) {
    this.username = username;
    this.userid = userid;
    this.password = password;
    this.ha1 = ha1;
    this.realm = realm;
    this.domain = domain;
    this.algorithm = algorithm;
  }
}
