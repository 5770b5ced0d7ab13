package com.daltalix.bestcoverjfla;

/**
 * Whether the app may use the network, keep downloads and queue them. The app offers no setting
 * for these, so its policy is fixed: it downloads, caches and queues. Callers ask here so the
 * policy has one home.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /**
     * Always true; callers' network checks pass while this policy stays fixed.
     */
    public static boolean isNetworkAllowed() {
        return true;
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isQueueEnabled() {
        return true;
    }
}
