package org.talend.jobbuilder.model;

import org.apache.commons.lang3.StringUtils;

/**
 * The os and ws values that p2 selects platform-specific bundles with.
 */
public enum EPlatform {

    WINDOWS("win32", "win32"),

    LINUX("linux", "gtk"),

    MACOSX("macosx", "cocoa");

    private final String os;

    private final String ws;

    EPlatform(String os, String ws) {
        this.os = os;
        this.ws = ws;
    }

    public String getOs() {
        return this.os;
    }

    public String getWs() {
        return this.ws;
    }

    /**
     * A blank targetOs means the platform this JVM runs on.
     */
    public static EPlatform getPlatformInfo(String targetOs) {
        String os = StringUtils.isBlank(targetOs) ? System.getProperty("os.name") : targetOs;
        if (StringUtils.startsWithIgnoreCase(os, "win")) {
            return WINDOWS;
        }
        if (StringUtils.startsWithAny(os.toLowerCase(), "mac", "darwin")) {
            return MACOSX;
        }
        return LINUX;
    }
}
