package com.daltalix.bestcoverjfla;

/**
 * A SHOUTcast server's status for a live stream, as its status page (7.html) gives it.
 */
class ShoutcastInfo extends Metadata {

    /**
     * One shared instance meaning "no server info": the screen compares against it by identity, so
     * every failed fetch must hand on this very object.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server reports the stream as up. */
    public int online;
    /**
     * The listener counts, as the server reports them, are all zero in the shared empty instance.
     */
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Constructors must be given non-null text, because getDescription promises never to return
     * null.
     */
    private final String description;

    /** The arguments come in the order of the status page's fields. */
    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /**
     * Always the same object and never a new one, since callers compare against it by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song the server is playing now; "" when it names none, never null. */
    String getDescription() {
        return this.description;
    }
}
