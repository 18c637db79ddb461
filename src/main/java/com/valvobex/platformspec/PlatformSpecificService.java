package com.valvobex.platformspec;

/**
 * Service that may be implemented differently on each platform.
 */
public interface PlatformSpecificService {

    public void init();

    /**
     * Each platform computes this value its own way, so callers must not assume a fixed result.
     */
    int getVisibleDisplayHeight();
}
