/*
 * Boots an embedded Felix framework and installs the listed jars from the test classpath together
 * with the packaged bus jar. It configures the bus through ConfigurationAdmin and sends one
 * command, command status, configuration and configuration status from the bus to itself through a
 * Moquette broker. It then checks the component states through SCR and the metatype labels,
 * deletes the configuration and waits for the bus service to disappear. The await helper polls
 * every step that the framework completes asynchronously.
 */
package com.ge.dspmicro.managementbus.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static com.ge.dspmicro.managementbus.mqtt.MqttManagementBusTest.next;

import com.ge.dspmicro.managementbus.api.command.ICommandComm;
import com.ge.dspmicro.managementbus.api.command.internal.ICommandCommInternal;
import com.ge.dspmicro.managementbus.api.config.IConfigComm;
import com.ge.dspmicro.managementbus.api.config.internal.IConfigCommInternal;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.configcomm.ConfigStatus;
import com.ge.predixmachine.datamodel.configcomm.EdgeConfig;

import io.moquette.broker.Server;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The product bundle in Felix with SCR, ConfigAdmin and MetaType, the stand-in security services
 * and a Moquette broker. The test shares the API and data model with the bundle through the
 * system bundle; it reaches the OSGi services by reflection.
 */
public class MqttManagementBusIT {
	private static final String PID = "com.ge.dspmicro.managementbus.mqtt";
	/**
	 * File-name prefixes of jars to install; the trailing dash lets any version suffix follow
	 * while keeping, for example, slf4j-api- apart from slf4j-simple-.
	 */
	private static final String[] THIRD_PARTY = { "org.apache.felix.scr-", "org.apache.felix.configadmin-",
			"org.apache.felix.metatype-", "org.osgi.util.promise-", "org.osgi.util.function-", "org.osgi.service.component-",
			"org.osgi.service.log-",
			"org.eclipse.paho.client.mqttv3-", "slf4j-api-", "slf4j-simple-", "protobuf-java-",
			"biz.aQute.bnd.annotation-", "com.ge.dspmicro.security.stubs-" };

	private BundleContext context;

	@Test
	public void bundleRunsInFelix() throws Exception {
		int port = MqttManagementBusTest.freePort();
		Server broker = new Server();
		broker.startServer(MqttManagementBusTest.brokerConfig(port));

		Map<String, Object> config = new HashMap<>();
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		// Builds pkg;version=1.0.0 entries joined by commas for the system bundle to export, so
		// the bundle wires to the same API and data model classes the test holds; the casts after
		// getService depend on this.
		String shared = Stream.of("com.ge.dspmicro.managementbus.api.common", "com.ge.dspmicro.managementbus.api.command",
				"com.ge.dspmicro.managementbus.api.command.internal", "com.ge.dspmicro.managementbus.api.config",
				"com.ge.dspmicro.managementbus.api.config.internal", "com.ge.predixmachine.datamodel.commandcomm",
				"com.ge.predixmachine.datamodel.configcomm").map(pkg -> pkg + ";version=1.0.0").collect(Collectors.joining(","));
		config.put("org.osgi.framework.system.packages.extra", shared);
		Felix felix = new Felix(config);
		felix.start();
		try {
			context = felix.getBundleContext();
			List<Bundle> bundles = new ArrayList<>();
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				for (String prefix : THIRD_PARTY) {
					if (new File(entry).getName().startsWith(prefix)) {
						bundles.add(context.installBundle(new File(entry).toURI().toString()));
					}
				}
			}
			File product = new File("target/com.ge.dspmicro.managementbus.mqtt-1.0.0.jar");
			Bundle bus = context.installBundle(product.toURI().toString());
			bundles.add(bus);
			// Every bundle is installed before any is started, so resolving one can use packages
			// exported by bundles installed after it; fragments carry Fragment-Host and cannot be
			// started, so they are skipped.
			for (Bundle bundle : bundles) {
				if (bundle.getHeaders().get("Fragment-Host") == null) {
					bundle.start();
				}
			}

			// Reflection is needed because the service classes come from the configadmin bundle's
			// class loader, so a cast in the test would fail; the "?" location is a
			// multi-location.
			Object configuration = call(service("org.osgi.service.cm.ConfigurationAdmin"), "getConfiguration", PID, "?");
			Hashtable<String, Object> props = new Hashtable<>();
			props.put(PID + ".application.id", "osgi_app");
			props.put(PID + ".connection.url", "tcp://localhost:" + port);
			call(configuration, "update", props);

			// The first use activates the bus, which stores a generated client ID; the update
			// then reactivates the components under new service registrations.
			ServiceReference<?> first = await(() -> context.getServiceReference(ICommandComm.class));
			// The await below ends once the activated bus has written its generated client.id back
			// into this configuration.
			context.getService(first);
			await(() -> ((Dictionary<?, ?>) call(configuration, "getProperties")).get(PID + ".client.id"));
			context.ungetService(first);
			// Waits for a registration whose service.id differs from the first one; without it,
			// the services fetched below could be registrations that are about to go away.
			await(() -> {
				ServiceReference<?> ref = context.getServiceReference(ICommandComm.class);
				return ref != null && !ref.getProperty("service.id").equals(first.getProperty("service.id")) ? ref : null;
			});

			ICommandComm commandComm = context.getService(context.getServiceReference(ICommandComm.class));
			ICommandCommInternal commandSender = context.getService(context.getServiceReference(ICommandCommInternal.class));
			IConfigComm configComm = context.getService(context.getServiceReference(IConfigComm.class));
			IConfigCommInternal configSender = context.getService(context.getServiceReference(IConfigCommInternal.class));
			// One queue takes all four kinds of delivery; each publish is followed by its own
			// next(), so items are checked in the order they were caused.
			BlockingQueue<Object> received = new LinkedBlockingQueue<>();
			commandComm.subscribeCommand(received::add);
			// Flattening to appId:status also checks the ID a status arrives under, osgi_app here
			// because the bus sends to itself.
			commandSender.subscribeCommandStatus((appId, status) -> received.add(appId + ":" + status.getStatus()));
			configComm.subscribeConfig(received::add);
			configSender.subscribeConfigStatus((appId, status) -> received.add(appId + ":" + status.getStatus()));

			commandSender.publishCommand("osgi_app", EdgeCommand.newBuilder().setId("c1").build());
			assertEquals("c1", ((EdgeCommand) next(received)).getId());
			commandComm.publishCommandStatus(CommandStatus.newBuilder().setStatus("done").build());
			assertEquals("osgi_app:done", next(received));
			configSender.publishConfig("osgi_app", EdgeConfig.newBuilder().setContent("rate=5").build());
			assertEquals("rate=5", ((EdgeConfig) next(received)).getContent());
			configComm.publishConfigStatus(ConfigStatus.newBuilder().setStatus("applied").build());
			assertEquals("osgi_app:applied", next(received));

			Object scr = service("org.osgi.service.component.runtime.ServiceComponentRuntime");
			int active = 0;
			// The (Object) cast stops varargs from spreading the array, so the method receives
			// Bundle[]{bus} rather than bus alone.
			for (Object description : (Collection<?>) call(scr, "getComponentDescriptionDTOs", (Object) new Bundle[] { bus })) {
				for (Object dto : (Collection<?>) call(scr, "getComponentConfigurationDTOs", description)) {
					// Reads the public state field of each configuration DTO; exactly three must
					// equal 8.
					active += dto.getClass().getField("state").getInt(dto) == 8 ? 1 : 0;
				}
			}
			assertEquals(3, active);

			Object metaType = call(service("org.osgi.service.metatype.MetaTypeService"), "getMetaTypeInformation", bus);
			Object ocd = call(metaType, "getObjectClassDefinition", PID, "en");
			assertEquals("MQTT Management Bus", call(ocd, "getName"));
			Object[] attributes = (Object[]) call(ocd, "getAttributeDefinitions", -1);
			assertEquals("Application ID", call(attributes[1], "getName"));

			call(configuration, "delete");
			// Named by string because this interface is not among the shared packages; the wait
			// ends when no registration of it remains.
			await(() -> context.getAllServiceReferences("com.ge.dspmicro.managementbus.mqtt.api.IMqttManagementBus", null) == null
					? Boolean.TRUE : null);
		} finally {
			felix.stop();
			felix.waitForStop(10000);
			broker.stopServer();
		}
	}

	private Object service(String name) throws Exception {
		// Waits until a registration exists and takes the first array element; the service
		// obtained is never released.
		return context.getService(await(() -> {
			ServiceReference<?>[] refs = context.getAllServiceReferences(name, null);
			return refs == null ? null : refs[0];
		}));
	}

	/** Calls the public method of that name and parameter count. */
	private static Object call(Object target, String name, Object... args) throws Exception {
		// The first public method with a matching name and parameter count wins, so overloads are
		// told apart only by count, as with getConfiguration(String) and getConfiguration(String,
		// String).
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				// The implementing class may be non-public, and invoking through its Method from
				// another package would then raise IllegalAccessException.
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static <T> T await(Callable<T> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		// Checks once before any sleep, then every 100 ms until 10 seconds pass; a non-null value
		// returns at once, and an exception from the condition ends the wait.
		for (T value = condition.call(); System.currentTimeMillis() < deadline; value = condition.call()) {
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		fail("timed out");
		return null;
	}
}
