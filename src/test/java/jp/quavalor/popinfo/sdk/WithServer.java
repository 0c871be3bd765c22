/*
 * Each subclass test gets a new host process and a started API server in the protected field, and
 * the server is closed after every test, including failing ones.
 */
package jp.quavalor.popinfo.sdk;

import jp.quavalor.popinfo.stub.ApiServer;
import org.junit.After;
import org.junit.Before;

/** Each test starts in a new process with the stand-in API server running, and stops it after. */
public abstract class WithServer {
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		AndroidHost.newProcess();
		server = ApiServer.startDefault();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}
}
