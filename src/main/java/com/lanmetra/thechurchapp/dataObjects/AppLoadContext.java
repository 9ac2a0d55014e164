package com.lanmetra.thechurchapp.dataObjects;

/**
 * The stage at which loading an app failed: its setup (constants) or its structure.
 */
public enum AppLoadContext {
    Setup,
    Structure
}
