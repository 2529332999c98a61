// Stand-in for the host platform's class of this name: the grid of a sub-entry (an entry grid under an entry row).
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
