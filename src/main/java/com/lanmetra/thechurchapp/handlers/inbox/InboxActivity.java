package com.lanmetra.thechurchapp.handlers.inbox;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts the InboxListFragment of an InboxHandler.
 */
public class InboxActivity extends FragmentHostActivity {
}
