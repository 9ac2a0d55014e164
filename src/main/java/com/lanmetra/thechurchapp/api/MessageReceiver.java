package com.lanmetra.thechurchapp.api;

/**
 * An activity that can show a title sent from one of its fragments.
 */
public interface MessageReceiver {
    void setActionBarTitle(String title);
}
