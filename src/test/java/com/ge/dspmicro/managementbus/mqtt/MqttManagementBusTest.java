/*
 * Runs the bus in library mode against one Moquette broker shared by all tests, which has a plain
 * listener and an SSL listener whose key keytool generates before the broker starts. Each bus
 * reads a properties file that the test writes into the root of the test classes, where the bus
 * finds it on the classpath. Deliveries land in blocking queues and are checked with timed polls:
 * next() for what must arrive and assertNothing() for what must not. freePort, brokerConfig and
 * next are also used by the OSGi integration test.
 */
package com.ge.dspmicro.managementbus.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.managementbus.api.command.ICommandComm;
import com.ge.dspmicro.managementbus.api.command.internal.ICommandCommInternal;
import com.ge.dspmicro.managementbus.api.common.IManagementBus;
import com.ge.dspmicro.managementbus.api.common.ManagementBusException;
import com.ge.dspmicro.managementbus.api.config.IConfigComm;
import com.ge.dspmicro.managementbus.api.config.internal.IConfigCommInternal;
import com.ge.dspmicro.managementbus.mqtt.api.MqttManagementBusFactory;
import com.ge.dspmicro.managementbus.mqtt.impl.common.MqttManagementBusImpl;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.configcomm.ConfigStatus;
import com.ge.predixmachine.datamodel.configcomm.EdgeConfig;

import io.moquette.broker.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Library mode against a Moquette broker on a free localhost port.
 */
public class MqttManagementBusTest {
	private static final String PASSWORD = "changeit";
	private static Server broker;
	private static int port;
	private static int sslPort;
	private static File keyStore;
	private static File classpathDir;

	private final List<MqttManagementBusImpl> buses = new ArrayList<>();

	@BeforeClass
	public static void startBroker() throws Exception {
		classpathDir = new File(MqttManagementBusTest.class.getResource("/").toURI());
		keyStore = new File(classpathDir, "broker.jks");
		// keytool -genkeypair fails when the alias already exists, so a keystore left by an
		// earlier run would make the exit code non-zero.
		keyStore.delete();
		// Creates a self-signed RSA key for CN=localhost with the JDK's own keytool; the SSL test
		// trusts this same file.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keyalg", "RSA", "-alias", "broker", "-dname", "CN=localhost",
				"-keystore", keyStore.getPath(), "-storetype", "JKS", "-storepass", PASSWORD, "-keypass", PASSWORD)
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());

		port = freePort();
		sslPort = freePort();
		Properties config = brokerConfig(port);
		config.setProperty("ssl_port", String.valueOf(sslPort));
		config.setProperty("jks_path", keyStore.getPath());
		config.setProperty("key_store_password", PASSWORD);
		config.setProperty("key_manager_password", PASSWORD);
		config.setProperty("allow_anonymous", "true");
		broker = new Server();
		broker.startServer(config);
	}

	@AfterClass
	public static void stopBroker() {
		broker.stopServer();
	}

	@After
	public void destroyBuses() {
		// Some tests have already destroyed their bus, so destroy runs again on those; the
		// reconnect test shows that a repeated destroy is accepted.
		buses.forEach(MqttManagementBusImpl::destroy);
	}

	/** The settings of an in-memory broker on localhost at the given port. */
	static Properties brokerConfig(int port) {
		Properties config = new Properties();
		config.setProperty("host", "127.0.0.1");
		config.setProperty("port", String.valueOf(port));
		config.setProperty("persistence_enabled", "false");
		config.setProperty("telemetry_enabled", "false");
		return config;
	}

	static int freePort() throws Exception {
		// Port 0 asks the system for any free port; the socket closes at once, so the port is only
		// known to have been free at that moment.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Writes a properties file on the classpath and returns its name. */
	private static String configFile(String name, String content) throws Exception {
		// ISO 8859-1 is the encoding that Properties.load(InputStream) reads; an existing file of
		// that name is overwritten.
		Files.write(new File(classpathDir, name).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		return name;
	}

	/**
	 * Writes, for example, bus-pump_1.properties with the two required keys; rewriting the file
	 * drops any client ID that an earlier bus appended.
	 */
	private static String busFile(String appId, String url) throws Exception {
		return configFile("bus-" + appId + ".properties",
				"com.ge.dspmicro.managementbus.mqtt.application.id=" + appId + "\n"
				+ "com.ge.dspmicro.managementbus.mqtt.connection.url=" + url + "\n");
	}

	private MqttManagementBusImpl bus(String appId) throws Exception {
		MqttManagementBusImpl bus = new MqttManagementBusImpl(busFile(appId, "tcp://localhost:" + port));
		buses.add(bus);
		return bus;
	}

	static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
		// Waits at most 5 seconds; a LinkedBlockingQueue holds no nulls, so null here only means
		// the wait timed out.
		T item = queue.poll(5, TimeUnit.SECONDS);
		if (item == null) {
			fail("nothing arrived");
		}
		return item;
	}

	private static void assertNothing(BlockingQueue<?> queue) throws InterruptedException {
		// Half a second of silence counts as nothing delivered; a later arrival would go
		// unnoticed.
		assertNull(queue.poll(500, TimeUnit.MILLISECONDS));
	}

	private static EdgeCommand command(String id) {
		return EdgeCommand.newBuilder().setId(id).setName("restart").build();
	}

	@Test
	public void commandAndStatusFlowBetweenTwoApplications() throws Exception {
		IManagementBus pump = new MqttManagementBusFactory()
				.getManagementBusInstance(busFile("pump_1", "tcp://localhost:" + port));
		buses.add((MqttManagementBusImpl) pump);
		// The factory hands back the bus it already built, even for a file name these tests never
		// wrote.
		assertSame(pump, new MqttManagementBusFactory().getManagementBusInstance("other.properties"));
		IManagementBus controller = bus("controller");

		BlockingQueue<EdgeCommand> commands = new LinkedBlockingQueue<>();
		BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
		pump.getCommandComm().subscribeCommand(commands::add);
		// The command comm of a bus also implements the sender interface, so the controller can
		// publish to pump_1 and hear its statuses.
		ICommandCommInternal sender = (ICommandCommInternal) controller.getCommandComm();
		sender.subscribeCommandStatus((appId, status) -> statuses.add(appId + ":" + status.getStatus()));

		sender.publishCommand("pump_1", command("c1"));
		EdgeCommand received = next(commands);
		assertEquals("c1", received.getId());
		assertEquals("restart", received.getName());

		pump.getCommandComm().publishCommandStatus(CommandStatus.newBuilder().setId("c1").setStatus("done").build());
		// The status arrives under pump_1, the ID of the publishing bus, and it does not reach the
		// command listener.
		assertEquals("pump_1:done", next(statuses));
		assertNothing(commands);
	}

	@Test
	public void configurationAndStatusFlowBetweenTwoApplications() throws Exception {
		IManagementBus pump = bus("pump_2");
		IManagementBus controller = bus("config_controller");

		BlockingQueue<EdgeConfig> configs = new LinkedBlockingQueue<>();
		BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
		pump.getConfigComm().subscribeConfig(configs::add);
		IConfigCommInternal sender = (IConfigCommInternal) controller.getConfigComm();
		sender.subscribeConfigStatus((appId, status) -> statuses.add(appId + ":" + status.getStatus()));

		sender.publishConfig("pump_2", EdgeConfig.newBuilder().setId("k1").setContent("rate=5").build());
		assertEquals("rate=5", next(configs).getContent());

		pump.getConfigComm().publishConfigStatus(ConfigStatus.newBuilder().setId("k1").setStatus("applied").build());
		assertEquals("pump_2:applied", next(statuses));
	}

	@Test
	public void configurationFileErrorsAreReported() throws Exception {
		String url = "com.ge.dspmicro.managementbus.mqtt.connection.url=tcp://localhost:1\n";
		String appId = "com.ge.dspmicro.managementbus.mqtt.application.id=a\n";
		// A null name, an unreadable name and files lacking either required key each raise a
		// ManagementBusException whose message contains the given phrase.
		assertRefused(null, "name of the management bus configuration file is missing");
		assertRefused("absent.properties", "absent.properties could not be read");
		assertRefused(configFile("no-app.properties", url), "application ID is missing");
		assertRefused(configFile("no-url.properties", appId), "broker URL is missing");
	}

	private static void assertRefused(String file, String message) {
		try {
			new MqttManagementBusImpl(file);
			fail("accepted " + file);
		} catch (ManagementBusException e) {
			// Any other exception type is not caught and fails the test; the actual message
			// becomes the failure text.
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void generatedClientIdIsAppendedToTheFileAndReused() throws Exception {
		String name = busFile("id_owner", "tcp://localhost:" + port);
		File file = new File(classpathDir, name);
		// The first bus generates a client ID and writes it into the file, and the application ID
		// is still there when the file is read back.
		MqttManagementBusImpl first = new MqttManagementBusImpl(name);
		buses.add(first);
		Properties stored = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			stored.load(in);
		}
		String clientId = stored.getProperty("com.ge.dspmicro.managementbus.mqtt.client.id");
		assertEquals("id_owner", stored.getProperty("com.ge.dspmicro.managementbus.mqtt.application.id"));
		assertEquals(clientId, first.getMqttClient().getClientId());
		// Destroyed before the second bus connects, because an MQTT broker drops an existing
		// connection when another client connects with the same ID.
		first.destroy();

		long length = file.length();
		MqttManagementBusImpl second = new MqttManagementBusImpl(name);
		buses.add(second);
		// An unchanged file length shows that the second bus reused the stored ID without writing
		// again.
		assertEquals(length, file.length());
		assertEquals(clientId, second.getMqttClient().getClientId());
	}

	@Test
	public void publishingChecksItsArguments() throws Exception {
		MqttManagementBusImpl bus = bus("checker");
		ICommandCommInternal commands = (ICommandCommInternal) bus.getCommandComm();
		IConfigCommInternal configs = (IConfigCommInternal) bus.getConfigComm();
		BlockingQueue<EdgeCommand> received = new LinkedBlockingQueue<>();
		bus.getCommandComm().subscribeCommand(received::add);

		// Both a null ID and one containing a hyphen are refused, and the message must not begin
		// with the class name MqttCommandCommImpl.
		for (String invalid : new String[] { null, "pump-1" }) {
			try {
				commands.publishCommand(invalid, command("x"));
				fail("accepted app ID " + invalid);
			} catch (ManagementBusException e) {
				assertFalse(e.getMessage().startsWith("MqttCommandCommImpl"));
			}
		}
		try {
			configs.publishConfig("pump-1", null);
			fail("accepted app ID pump-1");
		} catch (ManagementBusException expected) {
		}
		try {
			bus.getCommandComm().publishCommandStatus(null);
			fail("accepted a null status");
		} catch (ManagementBusException e) {
			assertEquals("The parameter 'status' is missing.", e.getMessage());
		}
		// With a valid ID, a null command or configuration raises nothing, and nothing reaches the
		// command listener.
		commands.publishCommand("checker", null);
		configs.publishConfig("checker", null);
		assertNothing(received);
	}

	@Test
	public void secondSubscribeReplacesTheListenerAndUnsubscribeStopsDelivery() throws Exception {
		MqttManagementBusImpl bus = bus("swapper");
		ICommandComm commandComm = bus.getCommandComm();
		ICommandCommInternal sender = (ICommandCommInternal) commandComm;
		IConfigComm configComm = bus.getConfigComm();
		IConfigCommInternal configSender = (IConfigCommInternal) configComm;
		BlockingQueue<Object> first = new LinkedBlockingQueue<>();
		BlockingQueue<Object> second = new LinkedBlockingQueue<>();
		BlockingQueue<Object> statuses = new LinkedBlockingQueue<>();

		commandComm.subscribeCommand(first::add);
		// The second subscribe replaces the first listener, so s1 must reach only the second
		// queue.
		commandComm.subscribeCommand(second::add);
		sender.publishCommand("swapper", command("s1"));
		assertEquals("s1", ((EdgeCommand) next(second)).getId());
		assertNothing(first);

		commandComm.unsubscribeCommand();
		sender.subscribeCommandStatus((appId, status) -> statuses.add(status));
		sender.unsubscribeCommandStatus();
		configComm.subscribeConfig(first::add);
		configComm.unsubscribeConfig();
		configSender.subscribeConfigStatus((appId, status) -> statuses.add(status));
		configSender.unsubscribeConfigStatus();

		// After all four unsubscribes, no publication of any kind may reach a queue; each
		// assertNothing waits half a second.
		sender.publishCommand("swapper", command("s2"));
		commandComm.publishCommandStatus(CommandStatus.newBuilder().setId("s2").build());
		configSender.publishConfig("swapper", EdgeConfig.newBuilder().setId("k").build());
		configComm.publishConfigStatus(ConfigStatus.newBuilder().setId("k").build());
		assertNothing(second);
		assertNothing(first);
		assertNothing(statuses);
	}

	@Test
	public void incomingMessagesAreRoutedByTopic() throws Exception {
		MqttManagementBusImpl bus = bus("router");
		MqttMessage garbage = new MqttMessage(new byte[] { (byte) 0xFF });
		// messageArrived is called directly, bypassing the broker; before any subscribe, garbage
		// on these two topics raises nothing.
		bus.messageArrived("edgeCommand/router", garbage);
		bus.messageArrived("edgeConfigStatus/other", garbage);

		BlockingQueue<EdgeCommand> commands = new LinkedBlockingQueue<>();
		bus.getCommandComm().subscribeCommand(commands::add);
		// A topic outside the edgeCommand/<id> pattern and the command topic of another
		// application are both ignored; only edgeCommand/router reaches the listener.
		bus.messageArrived("somewhere/else", new MqttMessage(command("u").toByteArray()));
		bus.messageArrived("edgeCommand/other_app", new MqttMessage(command("o").toByteArray()));
		assertNothing(commands);
		bus.messageArrived("edgeCommand/router", new MqttMessage(command("r").toByteArray()));
		assertEquals("r", next(commands).getId());

		// Once a command listener is subscribed, garbage on its own command topic and on a command
		// status topic both raise a ManagementBusException.
		for (String topic : new String[] { "edgeCommand/router", "edgeCommandStatus/a" }) {
			try {
				bus.messageArrived(topic, garbage);
				fail("accepted garbage on " + topic);
			} catch (ManagementBusException expected) {
			}
		}
	}

	@Test
	public void connectionIsRestoredAfterItIsLostAndClosedOnDestroy() throws Exception {
		MqttManagementBusImpl bus = bus("reconnector");
		MqttAsyncClient client = bus.getMqttClient();
		// The broker drops the client's connection; the loop then waits up to 5 seconds until the
		// client reports itself connected and the broker lists its ID again, with the same client
		// object kept.
		assertTrue(broker.disconnectClient(client.getClientId()));

		long deadline = System.currentTimeMillis() + 5000;
		while (!client.isConnected() || broker.listConnectedClients().stream()
				.noneMatch(c -> c.getClientID().equals(client.getClientId()))) {
			assertTrue("not reconnected", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
		assertSame(client, bus.getMqttClient());

		bus.destroy();
		assertFalse(client.isConnected());
		// After destroy, the bus hands out a different client.
		MqttAsyncClient idle = bus.getMqttClient();
		assertNotEquals(client, idle);

		// The test disconnects this client itself, so the next destroy must still close a client
		// that is already disconnected.
		idle.disconnect().waitForCompletion();
		bus.destroy();
		assertClosed(idle);

		MqttAsyncClient inUse = bus.getMqttClient();
		BlockingQueue<EdgeCommand> commands = new LinkedBlockingQueue<>();
		// The listener destroys the bus from inside its own delivery callback; the client must
		// still end up disconnected and closed.
		bus.getCommandComm().subscribeCommand(command -> {
			bus.destroy();
			commands.add(command);
		});
		((ICommandCommInternal) bus.getCommandComm()).publishCommand("reconnector", command("stop"));
		next(commands);
		assertFalse(inUse.isConnected());
		assertClosed(inUse);
	}

	private static void assertClosed(MqttAsyncClient client) {
		try {
			// connect() on a closed Paho client fails with REASON_CODE_CLIENT_CLOSED, which tells
			// closed apart from merely disconnected.
			client.connect();
			fail("client left open");
		} catch (MqttException e) {
			assertEquals(MqttException.REASON_CODE_CLIENT_CLOSED, e.getReasonCode());
		}
	}

	@Test
	public void sslBrokerIsReachedThroughTheGivenSocketFactory() throws Exception {
		// The broker's own keystore serves as the trust store, so its self-signed certificate is
		// accepted.
		KeyStore trusted = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keyStore)) {
			trusted.load(in, PASSWORD.toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);

		MqttManagementBusImpl bus = new MqttManagementBusImpl(busFile("secure", "ssl://localhost:" + sslPort),
				context.getSocketFactory());
		buses.add(bus);
		BlockingQueue<EdgeCommand> commands = new LinkedBlockingQueue<>();
		bus.getCommandComm().subscribeCommand(commands::add);
		((ICommandCommInternal) bus.getCommandComm()).publishCommand("secure", command("tls"));
		assertEquals("tls", next(commands).getId());
	}
}
