package com.daldavel.security;

/**
 * Turns the raw bytes of an AppGuard event into its readable entries (see Hercules.setAppGuardData).
 */
public interface EventParser {
    Object[] parse(int type, byte[] data);
}
