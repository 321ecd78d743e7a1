package net.torrara.trade.types;

/** A symbol chosen for trading, as the terminal lists it. */
public class SelectedRecord {
    public long id;
    /**
     * Final, so whether the book may be shown is fixed when the record is made.
     */
    private final boolean bookEnabled;

    public SelectedRecord(long id, boolean bookEnabled) {
        this.id = id;
        this.bookEnabled = bookEnabled;
    }

    public boolean isBookEnabled() {
        return this.bookEnabled;
    }
}
