package org.talend.ci.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class Utils {

    private Utils() {
    }

    /**
     * Copies every file under resourceFolder into target. Maven runs the plugin from its jar; the
     * tests run it from the classes folder, so both are read.
     */
    public static void copyFromJar(String resourceFolder, Path target) throws IOException {
        Path location;
        try {
            location = Paths.get(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        if (Files.isDirectory(location)) {
            copyFolder(location.resolve(StringUtils.stripStart(resourceFolder, "/")), target);
        } else {
            try (FileSystem jar = FileSystems.newFileSystem(location)) {
                copyFolder(jar.getPath(resourceFolder), target);
            }
        }
    }

    private static void copyFolder(Path source, Path target) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            // relativize as a String: source and target may lie in different file systems
            Path copy = target.resolve(source.relativize(file).toString());
            Files.createDirectories(copy.getParent());
            Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * p2 takes repositories as URIs: a local path becomes its file: URI.
     */
    public static String formatUriStr(String location) {
        if (StringUtils.startsWithAny(location.toLowerCase(), "http://", "https://", "file:")) {
            return location;
        }
        return new File(location).toURI().toString();
    }
}
