package org.talend.jobbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Settings;
import org.apache.maven.settings.crypto.DefaultSettingsDecrypter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.plexus.components.cipher.DefaultPlexusCipher;
import org.sonatype.plexus.components.sec.dispatcher.DefaultSecDispatcher;
import org.talend.jobbuilder.Run.Result;
import org.talend.jobbuilder.model.BundleInfo;
import org.talend.jobbuilder.model.ERuntimeError;

class JobBuilderTest {

    // built from stubs/ by the antrun execution of the pom
    private static final String UPDATESITE = Paths.get("target/updatesite").toAbsolutePath().toString();

    @TempDir
    Path dir;

    @Test
    void installsFromLocalUpdateSite() throws Exception {
        this.mojo(UPDATESITE).execute();
        for (String file : new String[] { "plugins/org.eclipse.equinox.launcher_1.6.600.v20231106-1826.jar",
                "configuration/config.ini", "configuration/org.eclipse.equinox.simpleconfigurator/bundles.info" }) {
            assertTrue(Files.isRegularFile(this.dir.resolve("p2installer").resolve(file)), file);
        }
        Properties preInstall = this.read("p2installer/p2/profile.properties");
        assertEquals("p2installer", preInstall.getProperty("tag"));
        assertEquals("org.talend.lite.p2.touchpoint.feature.feature.group", preInstall.getProperty("iu"));
        Properties install = this.read("commandline/p2/profile.properties");
        assertEquals("cmdline", install.getProperty("tag"));
        assertTrue(install.getProperty("iu").startsWith("org.talend.studio.lite.ci.product,"));
        Properties product = this.read("commandline/.eclipseproduct");
        assertEquals("Talend Commandline", product.getProperty("name"));
        assertEquals("org.talend.studio.lite.ci.product", product.getProperty("id"));
    }

    @Test
    void installsFromRemoteUpdateSiteWithBasicAuth() throws Exception {
        Path license = this.write("served/license", "remote license");
        String authorization = "Basic " + Base64.getEncoder().encodeToString("user:p@ss".getBytes(StandardCharsets.UTF_8));
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = "/license".equals(path) ? license : Paths.get(UPDATESITE + path);
            boolean ok = authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")) && Files.isRegularFile(file);
            byte[] body = ok ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(ok ? 200 : 401, ok ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String host = "127.0.0.1:" + server.getAddress().getPort() + "/";
            JobBuilder mojo = this.mojo("http://user:p%40ss@" + host);
            mojo.licensePath = "http://" + host + "license";
            mojo.licenseUser = "user";
            mojo.licensePassword = "p@ss";
            mojo.execute();
            assertEquals("remote license", this.readString("commandline/license"));
            assertEquals("8.0.1", this.read("commandline/.eclipseproduct").getProperty("version"));

            mojo.licensePassword = "wrong";
            assertThrows(MojoExecutionException.class, mojo::execute);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void rerunSkipsCompatibleInstallAndCleansOtherwise() throws Exception {
        JobBuilder mojo = this.mojo(UPDATESITE);
        mojo.execute();
        Path profile = this.dir.resolve("commandline/p2/profile.properties");
        Files.delete(profile);
        String runtime = "commandline/plugins/org.talend.commons.runtime_8.0.1.jar";
        Path runtimeJar = this.jar(runtime, "talend.properties", "targetPlatformVersion=4.30.0");
        assertEquals(Result.SKIPPED, new RunInstall(mojo).doRun());
        assertFalse(Files.exists(profile));

        this.jar(runtime, "talend.properties", "targetPlatformVersion=4.29.0");
        assertEquals(Result.SUCCESS, new RunInstall(mojo).doRun());
        assertFalse(Files.exists(runtimeJar));

        this.jar(runtime, "talend.properties", "targetPlatformVersion=4.30.0");
        mojo.installerClean = true;
        assertEquals(Result.SUCCESS, new RunInstall(mojo).doRun());
        assertFalse(Files.exists(runtimeJar));

        // the installer's version counts only when there is no commandline yet
        mojo.installerClean = false;
        for (String version : new String[] { "0.9", "1.0.1" }) {
            FileUtils.deleteDirectory(this.dir.resolve("commandline").toFile());
            this.write("p2installer/configuration/config.ini", "installer.version=" + version);
            Path marker = this.write("p2installer/marker", "");
            assertEquals(Result.SUCCESS, new RunInstall(mojo).doRun());
            assertEquals(version.equals("1.0.1"), Files.exists(marker), version);
        }
    }

    @Test
    void patchesSetVersionRepositoriesAndContentCache() throws Exception {
        JobBuilder mojo = this.mojo(UPDATESITE);
        mojo.patches = List.of(this.patch("patch1", "8.0.2", true), this.patch("patch2", "8.0.3", true));
        mojo.execute();
        assertEquals(new File(mojo.patches.get(0)).toURI() + "," + new File(mojo.patches.get(1)).toURI(),
                this.read("commandline/p2/profile.properties").getProperty("repository"));
        assertEquals("8.0.3", this.read("commandline/.eclipseproduct").getProperty("version"));
        assertEquals("patch2", this.readString("commandline/configuration/talend/studioLite/metadata/updates/content.jar"));
    }

    @Test
    void localLicenseReplacesOlderOne() throws Exception {
        this.write("commandline/license", "old license");
        JobBuilder mojo = this.mojo(UPDATESITE);
        mojo.licensePath = this.write("new/license", "new license").toString();
        mojo.execute();
        assertEquals("new license", this.readString("commandline/license"));
    }

    @Test
    void componentNexusSettingsJoinConfigIni() throws Exception {
        JobBuilder mojo = this.mojo(UPDATESITE);
        mojo.componentNexusUrl = "http://nexus.local/repository";
        mojo.componentNexusUser = "nexus";
        mojo.componentNexusPassword = "secret";
        mojo.execute();
        Properties config = this.read("commandline/configuration/config.ini");
        assertEquals("org.talend.studio.lite.ci.product", config.getProperty("eclipse.product"));
        assertEquals("http://nexus.local/repository", config.getProperty("component.nexus.url"));
        assertEquals("nexus", config.getProperty("component.nexus.user"));
        assertEquals("secret", config.getProperty("component.nexus.password"));
    }

    @Test
    void executionCommandPlacesLaunchOptions() throws Exception {
        JobBuilder mojo = this.mojo(UPDATESITE);
        List<String> plain = new RunInstall(mojo).getExecutionCommand();
        assertEquals(List.of("java", "-Dci.mode=true", "-cp"), plain.subList(0, 3));
        assertTrue(String.join(" ", plain).contains("-consolelog -installIU"));

        Proxy proxy = new Proxy();
        proxy.setHost("proxy.local");
        proxy.setPort(3128);
        proxy.setNonProxyHosts("localhost");
        mojo.settings.addProxy(proxy);
        mojo.jvmArguments = " -Xmx512m  -Dfoo=bar ";
        mojo.keyRingPath = "keyring";
        mojo.masterKeyPath = "master";
        mojo.eclipseDebug = "options";
        mojo.debug = true;
        mojo.targetOs = "win";
        System.setProperty("install.osgi.locking", "none");
        List<String> command;
        try {
            command = new RunInstall(mojo).getExecutionCommand();
        } finally {
            System.clearProperty("install.osgi.locking");
        }
        assertTrue(command.subList(0, command.indexOf("-cp")).containsAll(List.of("-Dhttp.proxyHost=proxy.local",
                "-Dhttps.proxyPort=3128", "-Dhttp.nonProxyHosts=localhost", "-Xmx512m", "-Dfoo=bar",
                "-Dosgi.locking=none", "-Xdebug")));
        String arguments = String.join(" ", command);
        assertTrue(arguments.contains("-consolelog -eclipse.keyring keyring -eclipse.password master -debug options -installIU"));
        assertTrue(arguments.endsWith("-p2.os win32 -p2.ws win32"));
    }

    @Test
    void installerErrorFailsTheBuild() throws Exception {
        JobBuilder mojo = this.mojo(UPDATESITE);
        mojo.patches = List.of(this.patch("old", "8.0.2", false), this.patch("new", "8.0.3", true));
        MojoFailureException e = assertThrows(MojoFailureException.class, mojo::execute);
        assertTrue(e.getMessage().contains(ERuntimeError.NO_REPOSITORY.name()), e.getMessage());
    }

    @Test
    void folderBundleIsUnpacked() throws Exception {
        Path jar = this.jar("plugins/folder_1.0.jar", "META-INF/MANIFEST.MF", "Bundle-SymbolicName: folder");
        BundleInfo bundle = new BundleInfo("folder,1.0,plugins/folder_1.0/,4,false");
        bundle.setTargetLocation(jar.toFile());
        bundle.unpack();
        assertEquals("Bundle-SymbolicName: folder", this.readString("plugins/folder_1.0/META-INF/MANIFEST.MF"));
        assertFalse(Files.exists(jar));
    }

    private JobBuilder mojo(String p2Update) {
        JobBuilder mojo = new JobBuilder();
        mojo.p2Update = p2Update;
        mojo.p2InstallerPath = this.dir.resolve("p2installer").toString();
        mojo.productPath = this.dir.resolve("commandline").toString();
        // what Maven injects when it runs the goal
        mojo.settings = new Settings();
        mojo.settingsDecrypter = new DefaultSettingsDecrypter(new DefaultSecDispatcher(new DefaultPlexusCipher()));
        return mojo;
    }

    private String patch(String name, String version, boolean withContent) throws IOException {
        this.write(name + "/.eclipseproduct", "version=" + version);
        if (withContent) {
            this.write(name + "/content.jar", name);
        }
        return this.dir.resolve(name).toString();
    }

    private Path write(String path, String content) throws IOException {
        Path file = this.dir.resolve(path);
        FileUtils.writeStringToFile(file.toFile(), content, StandardCharsets.UTF_8);
        return file;
    }

    private Path jar(String path, String entry, String content) throws IOException {
        Path file = this.dir.resolve(path);
        Files.createDirectories(file.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private String readString(String path) throws IOException {
        return Files.readString(this.dir.resolve(path));
    }

    private Properties read(String path) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(this.dir.resolve(path))) {
            properties.load(reader);
        }
        return properties;
    }
}
