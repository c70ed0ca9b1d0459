package org.talend.jobbuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.apache.maven.settings.crypto.SettingsDecryptionResult;

/**
 * Installs the Commandline from a p2 update site; README.md lists the parameters.
 */
@Mojo(name = "install", requiresProject = false)
public class JobBuilder extends AbstractMojo {

    @Parameter(property = "p2.update")
    String p2Update;

    @Parameter(property = "p2.installer.path", required = true)
    String p2InstallerPath;

    @Parameter(property = "product.path", required = true)
    String productPath;

    @Parameter(property = "patches")
    List<String> patches;

    @Parameter(property = "license.path")
    String licensePath;

    @Parameter(property = "license.remote.user")
    String licenseUser;

    @Parameter(property = "license.remote.password")
    String licensePassword;

    @Parameter(property = "installer.clean", defaultValue = "false")
    boolean installerClean;

    @Parameter(property = "jvm.arguments")
    String jvmArguments;

    @Parameter(property = "debug", defaultValue = "false")
    boolean debug;

    @Parameter(property = "eclipse.debug")
    String eclipseDebug;

    @Parameter(property = "keyring.path")
    String keyRingPath;

    @Parameter(property = "master.key.path")
    String masterKeyPath;

    @Parameter(property = "target.os")
    String targetOs;

    // Taken through defaultValue: the plugin tools read a "component." property as a component to inject.
    @Parameter(defaultValue = "${component.nexus.url}")
    String componentNexusUrl;

    @Parameter(defaultValue = "${component.nexus.user}")
    String componentNexusUser;

    @Parameter(defaultValue = "${component.nexus.password}")
    String componentNexusPassword;

    @Parameter(defaultValue = "${settings}", readonly = true)
    Settings settings;

    @Component
    SettingsDecrypter settingsDecrypter;

    private Map<String, String> preparedPatchesMap;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        Run.Result result = new RunInstall(this).doRun();
        this.getLog().info("Result: " + result);
    }

    /**
     * Fetches an http(s) URL, with Basic authentication when userAndPwd is given, or copies a
     * local file.
     */
    void transferFile(String location, File target, String[] userAndPwd) throws MojoExecutionException {
        try {
            if (StringUtils.startsWithAny(location.toLowerCase(), "http://", "https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
                if (userAndPwd != null) {
                    String credentials = userAndPwd[0] + ":" + userAndPwd[1];
                    connection.setRequestProperty("Authorization", "Basic "
                            + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
                }
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                try (InputStream in = connection.getInputStream()) {
                    FileUtils.copyInputStreamToFile(in, target);
                }
            } else {
                FileUtils.copyFile(new File(location), target);
            }
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to transfer " + location, e);
        }
    }

    /**
     * The user and password of an http(s) URL such as https://user:password@host/..., or null.
     */
    String[] getP2UserAndPwd(String url) {
        if (!StringUtils.startsWithIgnoreCase(url, "http")) {
            return null;
        }
        String userInfo = URI.create(url).getRawUserInfo();
        if (userInfo == null) {
            return null;
        }
        return new String[] { URLDecoder.decode(StringUtils.substringBefore(userInfo, ":"), StandardCharsets.UTF_8),
                URLDecoder.decode(StringUtils.substringAfter(userInfo, ":"), StandardCharsets.UTF_8) };
    }

    String getOneP2UpdateUrl() {
        return this.p2Update;
    }

    /**
     * A plain value comes back as it is; an encrypted one is decrypted with the user's
     * settings-security.xml, as Maven does a server password.
     */
    String decrypt(String name, String value) throws MojoExecutionException {
        Server server = new Server();
        server.setId(name);
        server.setPassword(value);
        SettingsDecryptionResult result = this.settingsDecrypter.decrypt(new DefaultSettingsDecryptionRequest(server));
        if (!result.getProblems().isEmpty()) {
            throw new MojoExecutionException("Failed to decrypt " + name + ": " + result.getProblems());
        }
        return result.getServer().getPassword();
    }

    /**
     * Patch location by the version in its .eclipseproduct ("" when it has none), in the order
     * given. Made once, as each call would fetch every patch's .eclipseproduct again.
     */
    Map<String, String> getPreparedPatchesMap() throws MojoExecutionException {
        if (this.preparedPatchesMap == null) {
            Map<String, String> patchesMap = new LinkedHashMap<>();
            if (this.patches != null) {
                for (String patch : this.patches) {
                    Properties product = new Properties();
                    try {
                        File productFile = File.createTempFile("patch", ".eclipseproduct");
                        this.transferFile(StringUtils.stripEnd(patch, "/") + "/.eclipseproduct", productFile,
                                this.getP2UserAndPwd(this.getOneP2UpdateUrl()));
                        try (InputStream in = FileUtils.openInputStream(productFile)) {
                            product.load(in);
                        }
                        FileUtils.forceDelete(productFile);
                    } catch (IOException e) {
                        throw new MojoExecutionException("Failed to read the version of patch " + patch, e);
                    }
                    patchesMap.put(product.getProperty("version", ""), patch);
                }
            }
            this.preparedPatchesMap = patchesMap;
        }
        return this.preparedPatchesMap;
    }

    /**
     * Writes the component Nexus settings given into the product's config.ini, keeping its other
     * entries.
     */
    void setupComponentNexusProperties() throws MojoExecutionException {
        if (StringUtils.isBlank(this.componentNexusUrl)) {
            return;
        }
        File configIni = new File(this.productPath, "configuration/config.ini");
        Properties config = new Properties();
        try {
            if (configIni.exists()) {
                try (InputStream in = FileUtils.openInputStream(configIni)) {
                    config.load(in);
                }
            }
            config.setProperty("component.nexus.url", this.componentNexusUrl);
            if (this.componentNexusUser != null) {
                config.setProperty("component.nexus.user", this.componentNexusUser);
            }
            if (this.componentNexusPassword != null) {
                config.setProperty("component.nexus.password",
                        this.decrypt("component.nexus.password", this.componentNexusPassword));
            }
            try (OutputStream out = FileUtils.openOutputStream(configIni)) {
                config.store(out, "");
            }
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to write " + configIni, e);
        }
    }
}
