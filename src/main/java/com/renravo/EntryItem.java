/*
 * Holds a row title in a public, mutable field; isSection always returns false, unlike
 * SectionItem.
 */
package com.renravo;

/**
 * A row under a section: one more reservation of the same code, shown by its PLU.
 */
public class EntryItem implements Item {

    public String title;

    public EntryItem(String title) {
        this.title = title;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
