/*
 * Boots the test runtime and InstanceServer once for the class, runs setUp, then invokes each job
 * of JobChecks by name through Launcher.callStatic; a job's AssertionError surfaces as the test
 * failure.
 */
package io.toro.coder.debug.launcher;

import io.toro.coder.integrate.stub.InstanceServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.osgi.framework.launch.Framework;

/**
 * Runs the checks of JobChecks inside the runtime.
 */
class CoderDebugTest {

	static Framework framework;

	static InstanceServer server;

	@BeforeAll
	static void boot() throws Throwable {
		framework = Launcher.boot(Launcher.TARGET.resolve("test-runtime"));
		server = new InstanceServer(Path.of(Launcher.PACKAGES));
		check("setUp", server.getUrl(), Launcher.PACKAGES);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		framework.stop();
	}

	static void check(String job, String... args) throws Throwable {
		Launcher.callStatic(framework, "io.toro.coder.debug.example.JobChecks", job, args);
	}

	@ParameterizedTest(name = "{0}")
	@ValueSource(strings = { "debuggerService", "debugUtil", "run", "debugErrors", "debug", "evaluate",
			"attach", "console", "instanceRemoved", "lifecycle" })
	void job(String job) throws Throwable {
		check(job);
		// lifecycle comes last in the value list because the plug-in bundle is then stopped for
		// the stopped check, after which no job could use it.
		if (job.equals("lifecycle")) {
			Launcher.plugin(framework).stop();
			check("stopped");
		}
	}
}
