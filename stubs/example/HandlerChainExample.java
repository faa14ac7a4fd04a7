package example;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.eventhandler.EventHandler;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Stand-in for the host program: does its part so that a chain of event handlers can be run.
 * Arguments: a properties file, a fully qualified table name and one or more Avro container files.
 * The key handler names the first handler; NAME.type is a handler's class, NAME.childEventHandler
 * the next handler, and every other NAME.key goes to the handler's setter of that name.
 */
public class HandlerChainExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			stop("Usage: HandlerChainExample <properties file> <schema.table> <file.avro>...");
		}
		Properties config = new Properties();
		try (Reader reader = new FileReader(args[0])) {
			config.load(reader);
		}
		List<EventHandler> chain = new ArrayList<>();
		try {
			for (String name = config.getProperty("handler"); name != null;
					name = config.getProperty(name + ".childEventHandler")) {
				EventHandler handler = (EventHandler) Class.forName(config.getProperty(name + ".type"))
						.getDeclaredConstructor().newInstance();
				for (String key : config.stringPropertyNames()) {
					if (key.startsWith(name + ".") && !key.equals(name + ".type")) {
						configure(handler, key.substring(name.length() + 1), config.getProperty(key).trim());
					}
				}
				chain.add(handler);
				if (handler.init(new DsConfiguration()) != GGDataSource.Status.OK) {
					stop("The init of handler [" + name + "] was not OK.");
				}
			}
		} catch (InvocationTargetException e) {
			stop("Configuration failed: " + e.getCause());
		} catch (RuntimeException e) {
			stop("Configuration failed: " + e);
		}
		for (int i = 2; i < args.length; i++) {
			run(chain, new TableName(args[1]), new File(args[i]).getAbsoluteFile());
		}
		chain.forEach(EventHandler::destroy);
	}

	private static void configure(EventHandler handler, String key, String value) throws Exception {
		String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
		for (Method method : handler.getClass().getMethods()) {
			if (method.getName().equals(setter) && method.getParameterCount() == 1) {
				Class<?> type = method.getParameterTypes()[0];
				if (type == boolean.class) {
					method.invoke(handler, Boolean.parseBoolean(value));
				} else if (type == int.class) {
					method.invoke(handler, Integer.parseInt(value));
				} else {
					method.invoke(handler, value);
				}
				return;
			}
		}
		stop("Unknown key [" + key + "] for handler " + handler.getClass().getName() + ".");
	}

	private static void run(List<EventHandler> chain, TableName tableName, File avroFile) {
		String name = avroFile.getName();
		int dot = name.lastIndexOf('.');
		Properties fw = new Properties();
		fw.setProperty("fw.datafiledir", avroFile.getParent());
		fw.setProperty("fw.datafilename", dot < 0 ? name : name.substring(0, dot));
		if (dot >= 0) {
			fw.setProperty("fw.suffix", name.substring(dot));
		}
		List<EventState> states = new ArrayList<>();
		states.add(new EventState(tableName, new OperationCountInfo(), fw));
		boolean ok = true;
		for (EventHandler handler : chain) {
			EventState state = new EventState();
			states.add(state);
			GGDataSource.Status status = handler.execute(states.get(states.size() - 2), state);
			StringBuilder handedOn = new StringBuilder();
			state.getProperties().stringPropertyNames().stream().filter(key -> key.startsWith("fw.")).sorted()
					.forEach(key -> handedOn.append(' ').append(key).append('=').append(state.getProperties().getProperty(key)));
			System.out.println(handler.getClass().getSimpleName() + " on " + avroFile + ": " + status
					+ ", hands on" + handedOn);
			if (status != GGDataSource.Status.OK) {
				ok = false;
				break;
			}
		}
		for (int i = 1; i < states.size(); i++) {
			if (ok) {
				chain.get(i - 1).successCallback(states.get(i - 1), states.get(i));
			} else {
				chain.get(i - 1).failureCallback(states.get(i - 1), states.get(i));
			}
		}
	}

	private static void stop(String message) {
		System.err.println(message);
		System.exit(1);
	}
}
