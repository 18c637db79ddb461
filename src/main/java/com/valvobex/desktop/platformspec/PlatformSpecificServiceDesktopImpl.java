package com.valvobex.desktop.platformspec;

import com.valvobex.platformspec.PlatformSpecificService;

public class PlatformSpecificServiceDesktopImpl implements PlatformSpecificService {

    @Override
    public void init() {
        // Currently no initialization required.
    }

    /**
     * Callers must treat 0 as "unknown", not as a real display height.
     */
    @Override
    public int getVisibleDisplayHeight() {
        // Not supported on desktop
        return 0;
    }
}
