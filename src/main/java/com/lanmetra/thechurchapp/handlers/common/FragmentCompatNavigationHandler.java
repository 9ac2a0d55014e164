package com.lanmetra.thechurchapp.handlers.common;

/**
 * Base of handlers that keep their own fragment (DetailHandler and its subclasses) and build it
 * in getFragment.
 */
public class FragmentCompatNavigationHandler extends NavigationHandler {
    public FragmentCompatNavigationHandler() {
        super();
    }
}
