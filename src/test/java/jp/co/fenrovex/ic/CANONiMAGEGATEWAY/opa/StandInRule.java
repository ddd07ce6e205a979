package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import org.junit.rules.ExternalResource;

import standin.StandInServer;
import standin.State;

/**
 * Runs the stand-in cloud server (stubs/server) on https://localhost for one test, with fresh
 * state, and resets the app's singletons before the test.
 */
public class StandInRule extends ExternalResource {

	private StandInServer server;

	@Override
	protected void before() throws Throwable {
		AppHost.resetSingletons();
		server = StandInServer.start(443);
	}

	@Override
	protected void after() {
		server.stop();
	}

	public StandInServer server() {
		return server;
	}

	public State state() {
		return server.state();
	}
}
