/*
 * Pairs one language with its translations as a list section whose items are those translations.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import com.lanmetra.thechurchapp.api.Section;

import java.util.List;

public class BibleVersion implements Section {

    public BibleLanguage language;
    public List<BibleTranslation> translations;

    @Override
    public List<?> getItems() {
       return translations;
    }

    /**
     * Both fields must be set before this is called, as each is dereferenced.
     */
    @Override
    public String toString() {
        return "Bible Version:" +
                "\n\tLanguage: " + language.toString() +
                "\n\tTranslations: " + translations.toString();
    }
}
