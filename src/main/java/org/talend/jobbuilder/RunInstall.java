/*
 * Installs a command-line product with a p2 installer application during a Maven build. doRun may
 * first empty the installer and product folders, either on request or when what is already there
 * is judged incompatible. It then fetches the installer's plugins from the update site and runs
 * the installer twice through RuntimeExecutor. Afterwards it writes the .eclipseproduct file and
 * the license into the product folder. The preInstall field is shared state: getExecutionCommand
 * reads it to choose what to install, where and under which tag, so resolveFromUpdateSite sets it
 * before each run, and config.ini files mark finished steps so reruns skip them.
 */
package org.talend.jobbuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.talend.ci.util.Utils;
import org.talend.jobbuilder.model.BundleInfo;
import org.talend.jobbuilder.model.EPlatform;
import org.talend.jobbuilder.model.ERuntimeError;
import org.talend.jobbuilder.model.Version;

/**
 * Run subclass whose overrides supply the installer's application id, working folder, command line
 * and error list, while doRun drives the whole installation sequence.
 */
class RunInstall extends Run {

    /**
     * True when p2Update starts with "http" in any case, so https matches too; it selects URL
     * string concatenation over filesystem path resolution when locating update-site files.
     */
    private boolean isRemoteUpdatesite;

    /**
     * Selects between the two installer runs: true installs the touchpoint feature into the
     * installer folder under tag p2installer, false installs the product into the product folder
     * under tag cmdline.
     */
    private boolean preInstall;

    RunInstall(JobBuilder mojo) {
        super(mojo);
        // A null p2Update gives false, so the local-path branches are used.
        this.isRemoteUpdatesite = mojo.p2Update != null
                && mojo.p2Update.toLowerCase().startsWith("http"); //$NON-NLS-1$
    }

    @Override
    Result doRun() throws MojoExecutionException, MojoFailureException {
        try {
            // Cleaning runs before initP2Plugins on purpose: an emptied installer folder has no
            // configuration/config.ini, which makes initP2Plugins fetch the plugins again instead
            // of returning early.
            cleanInstallation();

            Result result = Result.SUCCESS;
            logger.info("");
            logger.info("-----------------------------------------------------"); //$NON-NLS-1$
            logger.info("Start to install Commandline..."); //$NON-NLS-1$
            this.initP2Plugins();
            // SKIPPED when a product is already installed; the steps below still run, and each
            // guards itself (.eclipseproduct is left if present, the license is replaced every
            // time).
            result = this.resolveFromUpdateSite();

            logger.info("");
            this.mojo.setupComponentNexusProperties();
            this.resolveEclipseProductFile();
            this.resolveLicense();
            logger.info("");
            logger.info("Commandline installation finished."); //$NON-NLS-1$
            logger.info("-----------------------------------------------------"); //$NON-NLS-1$
            return result;
        } catch (MojoFailureException | MojoExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new MojoFailureException("Commandline installation failed: ", e);
        }
    }

    @Override
    List<ERuntimeError> getErrorsToCheck() {
        return ERuntimeError.getErrorsForP2Install();
    }

    @Override
    String getApplication() {
        return "org.talend.p2.installer.app"; //$NON-NLS-1$
    }

    @Override
    File getExecDir() {
        return new File(this.mojo.p2InstallerPath);
    }

    @Override
    List<String> getExecutionCommand() throws MojoFailureException {

        List<String> commandList = new ArrayList<>();

        // The Equinox launcher jar is expected under the installer's plugins folder, which
        // initP2Plugins fills earlier in doRun.
        String classpath = new File(this.mojo.p2InstallerPath).toPath()
                .resolve("plugins").resolve("org.eclipse.equinox.launcher_1.6.600.v20231106-1826.jar")
                .normalize().toString();

        commandList.add("java");

        // All JVM options (proxy, user JVM arguments, arranged properties, ci.mode, debug) must
        // precede -cp and the main class, or java would pass them to the application instead.
        this.initProxyParams(commandList);

        this.addAdditionalProperties(this.mojo.jvmArguments, commandList);

        this.addArrangedProperties("install", true, commandList);
        commandList.add("-Dci.mode=true");

        if (this.mojo.debug) {
            commandList.add("-Xdebug"); //$NON-NLS-1$
            // suspend=y makes the installer wait for a debugger to attach on port 9195 before
            // doing anything.
            commandList.add("-agentlib:jdwp=server=y,transport=dt_socket,suspend=y,address=*:9195");
        }

        commandList.add("-cp"); //$NON-NLS-1$
        commandList.add(classpath);
        commandList.add("org.eclipse.core.launcher.Main"); //$NON-NLS-1$
        commandList.add("-application"); //$NON-NLS-1$
        commandList.add(this.getApplication());
        commandList.add("-consolelog");
        // Keyring and master-password options are added only when their paths are non-empty, so
        // the launcher's defaults apply otherwise.
        if (!StringUtils.isEmpty(this.mojo.keyRingPath)) {
            commandList.add("-eclipse.keyring");
            commandList.add(this.mojo.keyRingPath);
        }
        if (!StringUtils.isEmpty(this.mojo.masterKeyPath)) {
            commandList.add("-eclipse.password");
            commandList.add(this.mojo.masterKeyPath);
        }
        if (!StringUtils.isEmpty(this.mojo.eclipseDebug)) {
            commandList.add("-debug"); //$NON-NLS-1$
            commandList.add(this.mojo.eclipseDebug);
        }
        commandList.add("-installIU"); //$NON-NLS-1$
        // IUs, destination and tag all depend on preInstall, so one command builder serves both
        // installer runs.
        commandList.add(this.getIUsToInstall(this.preInstall));
        commandList.add("-repository"); //$NON-NLS-1$
        try {
            commandList.add(this.getRepositories());
        } catch (Exception e) {
            // Repository lookup errors become MojoFailureException, which this method is declared
            // to throw.
            throw new MojoFailureException("Failed to get P2 repositories.", e);
        }

        commandList.add("-destination"); //$NON-NLS-1$
        commandList.add(this.getDestination(this.preInstall));
        commandList.add("-tag"); //$NON-NLS-1$
        commandList.add(this.getTag(this.preInstall));
        commandList.add("-profile"); //$NON-NLS-1$
        commandList.add("profile"); //$NON-NLS-1$
        commandList.add("-profileProperties"); //$NON-NLS-1$
        commandList.add("org.eclipse.update.install.features=true"); //$NON-NLS-1$
        commandList.add("-roaming"); //$NON-NLS-1$
        // -p2.os and -p2.ws come from the target OS setting, not the machine running the build.
        EPlatform platform = EPlatform.getPlatformInfo(this.mojo.targetOs);
        commandList.add("-p2.os"); //$NON-NLS-1$
        commandList.add(platform.getOs());
        commandList.add("-p2.ws"); //$NON-NLS-1$
        commandList.add(platform.getWs());
        return commandList;
    }

    private String getIUsToInstall(boolean preInstall) {
        // Comma-separated list of installable units; the pre-install run adds only the touchpoint
        // feature that the product run relies on.
        return preInstall ? "org.talend.lite.p2.touchpoint.feature.feature.group"
                : "org.talend.studio.lite.ci.product,org.talend.lite.builtin.feature.feature.group,org.talend.lite.branding.feature.feature.group";
    }

    private String getDestination(boolean preInstall) {
        // Pre-install goes into the installer folder itself; the product run goes into
        // productPath.
        return new File(preInstall ? this.mojo.p2InstallerPath : this.mojo.productPath).toPath().normalize().toString();
    }

    private String getTag(boolean preInstall) {
        return preInstall ? "p2installer" : "cmdline";
    }

    // copy <product update site>/.eclipseproduct to <product path>
    private void resolveEclipseProductFile() throws Exception {
        // An existing file is left untouched, so edits made on an earlier run are kept.
        File targetFile = new File(this.mojo.productPath).toPath().resolve(".eclipseproduct").toFile();
        if (targetFile.exists()) {
            return;
        }
        logger.info("Resolve .eclipseproduct file...");
        String source = null;
        if (this.isRemoteUpdatesite) {
            source = StringUtils.stripEnd(this.mojo.p2Update, "/") + "/.eclipseproduct";
        } else {
            source = new File(this.mojo.p2Update).toPath().resolve(".eclipseproduct").toString();
        }
        // The file comes from the update-site root, using whatever credentials are configured for
        // p2Update.
        this.mojo.transferFile(source, targetFile, this.mojo.getP2UserAndPwd(this.mojo.p2Update));

        // update targetFile
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(targetFile)) {
            properties.load(in);
        }
        // name and id are always overwritten, replacing the values from the update site.
        properties.setProperty("name", "Talend Commandline");
        properties.setProperty("id", "org.talend.studio.lite.ci.product");
        try {
            // Failures while looking up patches are only logged, so the file is still written with
            // the new name and id.
            Collection<String> patches = this.mojo.getPreparedPatchesMap().values();
            if (patches != null && !patches.isEmpty()) {
                // find latest version
                String latestVersion = this.getLatestPatchVersion();
                if (StringUtils.isBlank(latestVersion)) {
                    logger.error(new Exception("No patch version defination found in patch"));
                } else {
                    properties.setProperty("version", latestVersion);
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }

        // Writing back replaces the whole file with the merged properties.
        try (OutputStream out = new FileOutputStream(targetFile)) {
            properties.store(out, "");
        }
    }

    /**
     * Copies content.jar from the highest-keyed patch into the product's studioLite update
     * metadata; with no patches or a lookup error the path stays null and nothing is copied.
     */
    private void updateP2Cache() throws MojoFailureException, MojoExecutionException {
        String path = null;
        try {
            String latestPatchVersion = this.getLatestPatchVersion();
            if (latestPatchVersion != null) {
                path = this.mojo.getPreparedPatchesMap().get(latestPatchVersion);
            }
        } catch (Exception e) {
            logger.error(e);
        }
        if (path != null) {
            // stripEnd makes "repo/" and "repo" both give "repo/content.jar".
            String contentJar = StringUtils.stripEnd(path, "/") + "/content.jar";
            File targetFile = new File(this.mojo.productPath,
                    "configuration/talend/studioLite/metadata/updates/content.jar");
            // The old file is deleted first so a stale copy is never kept.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            // Credentials are looked up for a configured update URL, not for the patch path
            // itself.
            this.mojo.transferFile(contentJar, targetFile, this.mojo.getP2UserAndPwd(this.mojo.getOneP2UpdateUrl()));
        }
    }

    /**
     * Returns the greatest patch key by String.compareTo (descending sort, first element), e.g.
     * keys "A1" and "B2" give "B2"; null when no patches are prepared.
     */
    private String getLatestPatchVersion() throws Exception {
        // find latest version
        Optional<String> optional = this.mojo.getPreparedPatchesMap().keySet().stream()
                .sorted((v1, v2) -> v2.compareTo(v1)).findFirst();
        if (optional.isPresent()) {
            return optional.get();
        }
        return null;
    }

    /**
     * Replaces productPath/license with a fresh copy from licensePath; does nothing when no
     * license path is set.
     */
    private void resolveLicense() throws Exception {
        if (this.mojo.licensePath == null) {
            return;
        }
        File target = new File(this.mojo.productPath).toPath().resolve("license").toFile();
        if (target.exists()) {
            target.delete();
        }
        String[] userAndPwd = null;
        // Credentials are sent only when both user and password are set; the stored password is
        // decrypted first, otherwise the transfer gets null credentials.
        if (this.mojo.licenseUser != null && this.mojo.licensePassword != null) {
            userAndPwd = new String[] { this.mojo.licenseUser, this.mojo.decrypt("license.remote.password", this.mojo.licensePassword) };
        }
        logger.info("Resolve license...");
        this.mojo.transferFile(this.mojo.licensePath, target, userAndPwd);
    }

    private File getLocalP2InstallerConfigFile() {
        return Paths.get(this.mojo.p2InstallerPath).resolve("configuration").resolve("config.ini").toFile();
    }

    /**
     * Fetches every non-Talend bundle listed in the bundled bundles.info into the installer's
     * plugins folder, unpacks the bundles, then copies the bundled installer configuration; an
     * existing config.ini means this already finished, so it returns at once.
     */
    private void initP2Plugins() throws Exception {
        if (this.getLocalP2InstallerConfigFile().exists()) {
            return;
        }
        logger.info("");
        logger.info("Init P2Installer plugins...");

        // bundles.info
        URL bundlesInfoURL = RunInstall.class.getClassLoader()
                .getResource("org.talend.p2.installer.product/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info");
        // parse
        List<BundleInfo> bundleList = null;
        try (InputStream in = bundlesInfoURL.openStream();) {
            // Lines starting with "#" are comments in bundles.info and are skipped; every other
            // line becomes one BundleInfo.
            bundleList = IOUtils.readLines(in, "UTF-8").stream()
                    .filter(line -> !line.startsWith("#")).map(BundleInfo::new).collect(Collectors.toList());
        }
        // download them
        logger.info("Get P2Installer plugins from updatesite...");
        String targetFolder = StringUtils.stripEnd(this.mojo.p2InstallerPath, "/") + "/plugins";
        String talendPrefix = "org.talend.";
        if (this.isRemoteUpdatesite) {
            String sourcePath = StringUtils.stripEnd(this.mojo.p2Update, "/") + "/plugins/";

            for (BundleInfo bundleInfo : bundleList) {
                String bundleId = bundleInfo.getBundleId();
                // Bundles whose id starts with org.talend. are skipped and not downloaded here,
                // since the log treats them as already provided.
                if (bundleId.startsWith(talendPrefix)) {
                    logger.info("Already provided: " + bundleId + ", skip download of it.");
                    continue;
                }
                // The jar name is id + "_" + version + ".jar", e.g. id "x" and version "1.0" give
                // "x_1.0.jar", looked up in the site's plugins folder.
                String bundleName = bundleId + "_" + bundleInfo.getBundleVersion() + ".jar";
                String source = sourcePath + bundleName;
                File targetFile = new File(targetFolder).toPath().resolve(bundleName).toFile();
                this.mojo.transferFile(source, targetFile, this.mojo.getP2UserAndPwd(this.mojo.p2Update));
                bundleInfo.setTargetLocation(targetFile);
            }
        } else {
            // from local file -> copy
            File sourcePath = new File(this.mojo.p2Update).toPath().resolve("plugins").toFile();
            // Same loop as the remote branch; only the source is built as a filesystem path
            // instead of a URL.
            for (BundleInfo bundleInfo : bundleList) {
                String bundleId = bundleInfo.getBundleId();
                if (bundleId.startsWith(talendPrefix)) {
                    logger.info("Already provided: " + bundleId + ", skip download of it.");
                    continue;
                }
                String bundleName = bundleId + "_" + bundleInfo.getBundleVersion() + ".jar";
                String source = sourcePath.toPath().resolve(bundleName).toString();
                File targetFile = new File(targetFolder).toPath().resolve(bundleName).toFile();
                this.mojo.transferFile(source, targetFile, this.mojo.getP2UserAndPwd(this.mojo.p2Update));
                bundleInfo.setTargetLocation(targetFile);
            }
        }
        // unpack them
        bundleList.forEach(bundleInfo -> {
            try {
                bundleInfo.unpack();
            } catch (Exception e) {
                // fail before config.ini is copied, so the next run redoes the init
                throw new IllegalStateException("Failed to unpack Bundle:" + bundleInfo.getBundleId(), e);
            }
        });

        // copy P2Installer conf to P2Installer dir
        logger.info("Synchronize P2Installer configuration and p2 files...");

        // Done last so config.ini, the completion marker checked at the top, appears only after
        // every plugin is in place.
        Utils.copyFromJar("/org.talend.p2.installer.product", Paths.get(this.mojo.p2InstallerPath));
    }

    /**
     * A product counts as installed when productPath/configuration/config.ini exists.
     */
    private boolean isCommandlineExist() {
        File configIniFile = new File(StringUtils.stripEnd(this.mojo.productPath, "/") + "/configuration/config.ini");
        return configIniFile.exists();
    }

    private Result resolveFromUpdateSite() throws Exception {
        if (this.isCommandlineExist()) {
            logger.info("");
            logger.info("Found existing installation, skipping...");
            return Result.SKIPPED;
        }
        // The patch content.jar is placed before both installer runs.
        this.updateP2Cache();
        this.preInstall = true;
        // First run installs the touchpoint feature into the installer folder; the second, with
        // preInstall reset, installs the product into productPath.
        new RuntimeExecutor(this).exec();

        this.preInstall = false;
        new RuntimeExecutor(this).exec();
        return Result.SUCCESS;
    }

    /**
     * Joins every prepared patch path, formatted as a URI string, with commas, e.g. paths p and q
     * give "p,q"; with no patches the result is empty.
     */
    private String getRepositories() throws Exception {
        StringBuilder repositories = new StringBuilder();

        Collection<String> patches = this.mojo.getPreparedPatchesMap().values();
        if (patches != null && !patches.isEmpty()) {
            for (String path : patches) {
                repositories.append(Utils.formatUriStr(path));
                repositories.append(",");
            }
        }
        return StringUtils.removeEnd(repositories.toString(), ",");
    }

    /**
     * Decides whether to empty the installer and product folders. The installerClean flag forces
     * it. Otherwise, with a non-blank p2Update, an installed product failing isCmdCompatible
     * triggers it; when no product is installed, an outdated installer does. With a blank p2Update
     * nothing is cleaned unless forced.
     */
    private void cleanInstallation() {
        boolean needClean = this.mojo.installerClean;
        if (!needClean) {
            boolean isCmdCompatible = true;
            boolean doesCommandlineExist = this.isCommandlineExist();
            boolean hasP2Update = StringUtils.isNotBlank(this.mojo.p2Update);
            if (doesCommandlineExist) {
                isCmdCompatible = this.isCmdCompatible();
            }
            if (!isCmdCompatible && hasP2Update) {
                logger.info(
                        "Existing commandline is not compatible with the update, will clean it and install a new one.");
                needClean = true;
            }
            // The installer is checked only when no product exists, so a compatible product keeps
            // its installer as is.
            if (!needClean && !doesCommandlineExist && hasP2Update) {
                boolean isCompatible = this.checkExistingInstallerCompatibility();
                if (!isCompatible) {
                    needClean = true;
                    logger.info("Incompatible p2 installer found, will clean it.");
                }
            }
        }
        // empty the p2installer and product folder.
        if (needClean) {
            logger.info("");
            logger.info("Cleaning up existing P2Installer and Commandline installation...");
            try {
                File productDir = new File(this.mojo.productPath);
                // cleanDirectory removes the contents but keeps the folder itself; missing folders
                // are skipped.
                if (productDir.exists() && productDir.isDirectory()) {
                    FileUtils.cleanDirectory(productDir);
                }
                File p2InstallerDir = new File(this.mojo.p2InstallerPath);
                if (p2InstallerDir.exists() && p2InstallerDir.isDirectory()) {
                    FileUtils.cleanDirectory(p2InstallerDir);
                }
            } catch (IOException e) {
                // Cleaning errors are only logged, and installation continues over whatever
                // remains.
                logger.error(e);
            }
        }
    }

    /**
     * The product is compatible only if exactly one org.talend.commons.runtime_ jar sits in its
     * plugins folder and that jar's talend.properties declares targetPlatformVersion "4.30.0".
     */
    private boolean isCmdCompatible() {
        File plugins = Paths.get(this.mojo.productPath, "plugins").toFile();
        File[] files = plugins.listFiles(f -> f.getName().startsWith("org.talend.commons.runtime_"));
        // listFiles returns null for a missing plugins folder; zero, several or no files all end
        // in the "Bad existing installation" log and false.
        if (files != null && files.length == 1) {
            File jar = files[0];
            if (jar.exists()) {
                try (JarFile jarFile = new JarFile(jar)) {
                    JarEntry entry = jarFile.getJarEntry("talend.properties");
                    if (entry == null) {
                        return false;
                    }
                    Properties props = new Properties();

                    try (InputStream in = jarFile.getInputStream(entry)) {
                        props.load(in);
                    }
                    // Exact string match: any other value, or a missing key, counts as
                    // incompatible.
                    return "4.30.0".equals(props.getProperty("targetPlatformVersion"));
                } catch (IOException e) {
                    logger.error(e);
                    return false;
                }
            } else {
                return false;
            }
        } else {
            logger.error("Bad existing installation.");
        }
        return false;
    }

    /**
     * Compares installer.version in the local config.ini with the bundled one; a missing local
     * file counts as compatible.
     */
    private boolean checkExistingInstallerCompatibility() {
        boolean isCompatible = true;
        File localP2InstallerConfig = this.getLocalP2InstallerConfigFile();
        if (localP2InstallerConfig.exists()) {
            Properties existingConfigProps = new Properties();
            Properties newConfigProps = new Properties();
            try (InputStream existingConfigPropsStream = Files.newInputStream(localP2InstallerConfig.toPath(),
                    StandardOpenOption.READ);
                    InputStream newConfigPropsStream = RunInstall.class
                            .getResourceAsStream("/org.talend.p2.installer.product/configuration/config.ini");) {
                existingConfigProps.load(existingConfigPropsStream);
                newConfigProps.load(newConfigPropsStream);
                String existingVerStr = existingConfigProps.getProperty("installer.version");
                // A local config without a version is treated as too old.
                if (StringUtils.isBlank(existingVerStr)) {
                    isCompatible = false;
                } else {
                    String newVerStr = newConfigProps.getProperty("installer.version");
                    // Equal strings skip parsing; otherwise only a local version ordered below the
                    // bundled one by Version.compareTo is incompatible, so a newer local installer
                    // is kept.
                    if (!StringUtils.equals(existingVerStr, newVerStr)) {
                        Version existingVer = new Version(existingVerStr);
                        Version newVer = new Version(newVerStr);
                        if (existingVer.compareTo(newVer) < 0) {
                            isCompatible = false;
                        }
                    }
                }
            } catch (Exception e) {
                // Read or parse errors are only logged, and the result keeps its current value,
                // which is true unless the version check already set it to false.
                logger.error("Can't detect installer version", e);
            }
        }
        return isCompatible;
    }
}
