package org.talend.jobbuilder.model;

import org.apache.commons.lang3.StringUtils;

/**
 * A dot-separated version. Segments are compared in turn, numerically when both are numbers, so
 * that "1.10" is newer than "1.9"; a missing segment counts as 0.
 */
public class Version implements Comparable<Version> {

    private final String[] segments;

    public Version(String version) {
        this.segments = version.trim().split("\\.");
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(this.segments.length, other.segments.length);
        for (int i = 0; i < length; i++) {
            String mine = i < this.segments.length ? this.segments[i] : "0";
            String theirs = i < other.segments.length ? other.segments[i] : "0";
            int result = StringUtils.isNumeric(mine) && StringUtils.isNumeric(theirs)
                    ? Long.compare(Long.parseLong(mine), Long.parseLong(theirs))
                    : mine.compareTo(theirs);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
