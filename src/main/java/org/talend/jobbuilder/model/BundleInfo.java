package org.talend.jobbuilder.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;

/**
 * One line of bundles.info: id,version,location,startLevel,autoStart.
 */
public class BundleInfo {

    private final String bundleId;

    private final String bundleVersion;

    private final String location;

    private File targetLocation;

    public BundleInfo(String line) {
        String[] parts = line.split(",");
        this.bundleId = parts[0];
        this.bundleVersion = parts[1];
        this.location = parts[2];
    }

    public String getBundleId() {
        return this.bundleId;
    }

    public String getBundleVersion() {
        return this.bundleVersion;
    }

    public void setTargetLocation(File targetLocation) {
        this.targetLocation = targetLocation;
    }

    /**
     * A location ending with "/" names a folder bundle: the fetched jar is extracted into a folder
     * of that name beside it, then deleted, as the launcher expects the folder.
     */
    public void unpack() throws IOException {
        if (this.targetLocation == null || !this.location.endsWith("/")) {
            return;
        }
        File folder = new File(this.targetLocation.getParentFile(), new File(this.location).getName());
        try (JarFile jar = new JarFile(this.targetLocation)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        FileUtils.copyInputStreamToFile(in, new File(folder, entry.getName()));
                    }
                }
            }
        }
        FileUtils.forceDelete(this.targetLocation);
    }
}
