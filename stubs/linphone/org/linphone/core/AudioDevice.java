/*
 * Stand-in for linphone-sdk (org.linphone.core), which no reachable registry serves. Not the SIP
 * engine: only the members that SipManager calls, with no signalling or media. See README.md.
 */
package org.linphone.core;

/** An output device of the phone. */
public class AudioDevice {
  public enum Type { Earpiece, Speaker }

  private final Type type;

  AudioDevice(Type type) { this.type = type; }

  public Type getType() { return type; }
}
