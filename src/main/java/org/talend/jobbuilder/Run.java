package org.talend.jobbuilder;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.settings.Proxy;
import org.talend.jobbuilder.model.ERuntimeError;

/**
 * One job of the mojo, with what RuntimeExecutor needs to start its application.
 */
abstract class Run {

    enum Result {
        SUCCESS, SKIPPED
    }

    final JobBuilder mojo;

    final Log logger;

    Run(JobBuilder mojo) {
        this.mojo = mojo;
        this.logger = mojo.getLog();
    }

    abstract Result doRun() throws MojoExecutionException, MojoFailureException;

    abstract List<ERuntimeError> getErrorsToCheck();

    abstract String getApplication();

    abstract File getExecDir();

    abstract List<String> getExecutionCommand() throws MojoFailureException;

    // The launched JVM does not read Maven's settings, so it gets Maven's proxy as properties.
    void initProxyParams(List<String> commandList) {
        Proxy proxy = this.mojo.settings.getActiveProxy();
        if (proxy == null) {
            return;
        }
        for (String protocol : new String[] { "http", "https" }) {
            commandList.add("-D" + protocol + ".proxyHost=" + proxy.getHost());
            commandList.add("-D" + protocol + ".proxyPort=" + proxy.getPort());
        }
        if (StringUtils.isNotBlank(proxy.getNonProxyHosts())) {
            commandList.add("-Dhttp.nonProxyHosts=" + proxy.getNonProxyHosts());
        }
    }

    void addAdditionalProperties(String arguments, List<String> commandList) {
        if (StringUtils.isNotBlank(arguments)) {
            commandList.addAll(List.of(StringUtils.split(arguments)));
        }
    }

    /**
     * Maven puts every -D of its command line into the system properties; those under prefix are
     * handed on, sorted so that the command is the same from run to run.
     */
    void addArrangedProperties(String prefix, boolean stripPrefix, List<String> commandList) {
        String start = prefix + ".";
        System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith(start)).sorted()
                .forEach(name -> commandList.add("-D" + (stripPrefix ? name.substring(start.length()) : name)
                        + "=" + System.getProperty(name)));
    }
}
