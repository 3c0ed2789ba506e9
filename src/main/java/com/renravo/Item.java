/*
 * List element type; isSection picks the SectionItem or EntryItem cast in saveArray.
 */
package com.renravo;

public interface Item {

	public boolean isSection();
}
