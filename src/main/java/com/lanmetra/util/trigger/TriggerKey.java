package com.lanmetra.util.trigger;

/**
 * The feature a first-use showcase points at.
 */
public enum TriggerKey {
    GOOGLECAST,
    SIDEMENU
}
