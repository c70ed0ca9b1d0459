package org.talend.jobbuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.talend.jobbuilder.model.ERuntimeError;

/**
 * Starts a run's application and fails when it prints one of the run's errors or exits with an
 * error code.
 */
class RuntimeExecutor {

    private final Run run;

    RuntimeExecutor(Run run) {
        this.run = run;
    }

    void exec() throws MojoExecutionException, MojoFailureException {
        ProcessBuilder builder = new ProcessBuilder(this.run.getExecutionCommand()).directory(this.run.getExecDir())
                .redirectErrorStream(true);
        ERuntimeError error = null;
        int exitCode;
        try {
            Process process = builder.start();
            // read to the end even after an error line, so the process is never left blocked
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    this.run.logger.info(line);
                    for (ERuntimeError runtimeError : this.run.getErrorsToCheck()) {
                        if (error == null && line.contains(runtimeError.getMessage())) {
                            error = runtimeError;
                        }
                    }
                }
            }
            exitCode = process.waitFor();
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to run " + this.run.getApplication(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new MojoExecutionException("Interrupted while running " + this.run.getApplication(), e);
        }
        if (error != null) {
            throw new MojoFailureException(this.run.getApplication() + " failed: " + error);
        }
        if (exitCode != 0) {
            throw new MojoFailureException(this.run.getApplication() + " exited with code " + exitCode);
        }
    }
}
