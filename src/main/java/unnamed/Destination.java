package unnamed;

/** The screens a screen can ask the host to open. */
public enum Destination {
    /**
     * Intents and OrderRequest carry these by name(), so renaming a constant changes what
     * receivers read.
     */
    BOOKS,
    ORDERS,
    SYMBOL_INFO
}
