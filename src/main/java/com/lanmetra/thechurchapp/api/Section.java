package com.lanmetra.thechurchapp.api;

import java.util.List;

/**
 * One section of a sectioned list: a header followed by its items.
 */
public interface Section {
    List<?> getItems();
}
