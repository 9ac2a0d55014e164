/*
 * Three connection levels: online, limited and offline.
 */
package com.lanmetra.util;

public enum ConnectionState {
    Online,
    Limited,
    Offline
}
