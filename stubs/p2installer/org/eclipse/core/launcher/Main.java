/*
 * A stand-in for the P2 installer application that the Equinox launcher starts; it is not p2 and
 * installs nothing. It checks that each local repository holds a content.jar, as p2 would fail to
 * load it otherwise, and records what it was asked to install in <destination>/p2/<profile>.properties.
 */
package org.eclipse.core.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Main {

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i++) {
            options.put(args[i], args[i + 1]);
        }
        String repositories = options.getOrDefault("-repository", "");
        for (String repository : repositories.split(",")) {
            if (repository.startsWith("file:") && !new File(new File(URI.create(repository)), "content.jar").isFile()) {
                System.out.println("No repository found at " + repository + ".");
                System.exit(1);
            }
        }
        File destination = new File(options.get("-destination"));
        String ius = options.get("-installIU");
        Properties profile = new Properties();
        profile.setProperty("tag", options.get("-tag"));
        profile.setProperty("iu", ius);
        profile.setProperty("repository", repositories);
        profile.setProperty("os", options.get("-p2.os"));
        profile.setProperty("ws", options.get("-p2.ws"));
        profile.setProperty("ci.mode", String.valueOf(System.getProperty("ci.mode")));
        store(profile, new File(destination, "p2/" + options.get("-profile") + ".properties"));
        File configIni = new File(destination, "configuration/config.ini");
        if (!configIni.exists()) {
            Properties config = new Properties();
            config.setProperty("eclipse.product", ius.split(",")[0]);
            store(config, configIni);
        }
        System.out.println("Installed " + ius + " into " + destination);
    }

    private static void store(Properties properties, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }
}
