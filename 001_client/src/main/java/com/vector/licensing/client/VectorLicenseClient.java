package com.vector.licensing.client;

import com.vector.licensing.client.actions.ActionEventHandler;
import com.vector.licensing.client.cli.CommandLineOptions;
import com.vector.licensing.client.cli.CommandThread;
import com.vector.licensing.client.cli.options.LicenseCommand;
import com.vector.licensing.client.codemeter.CmContainerManager;
import com.vector.licensing.client.licenses.repo.ILicenseRepository;
import com.vector.licensing.client.licenses.repo.VectorRemoteLicenseRepository;
import com.vector.licensing.client.manager.container.IContainerManager;
import com.vector.licensing.client.manager.events.EventManager;
import com.vector.licensing.client.util.NullOutputStream;

import java.io.PrintStream;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class VectorLicenseClient {

	private static final Logger LOGGER = LogManager.getLogger();	
	
	public static final String VERSION = "3.2";
	
	private static EventManager eventManager;	
	private static IContainerManager containerManager; 
	private static PrintStream outputStream;
	private static ILicenseRepository licenseRepository;
	
	public static void main(String[] args) {	
		LOGGER.debug("Application start");

		// The real console stream is kept before the redirect below, so getOutputPrinter still
		// reaches the console. Swapping these two steps would make all program output disappear.
		outputStream = System.out;
		
		// Disable default output stream.
		System.setOut(new PrintStream(new NullOutputStream()));
		
		// Set up action event listener.
		new ActionEventHandler(getEventManager());

		// Create command line parser.
		CommandLineOptions clo = new CommandLineOptions();

		Optional<LicenseCommand> optCommand;
		try {
			optCommand = clo.parse(args);
			// With no command parsed, only help is printed. The command runs on its own thread, so
			// main returns right after starting it.
			optCommand.ifPresentOrElse(command -> {
				if (command.isVerbose()) {
					// Verbose mode raises the root log level to INFO so the action progress
					// messages appear.
					Configurator.setRootLevel(Level.INFO);
				}
				CommandThread commandThread = new CommandThread(command);
				commandThread.start();
			}, clo::printHelp);
		} catch (RuntimeException e) {
			// Parse errors go to stderr, which the stdout redirect leaves in place.
			System.err.println(e.getMessage());
			clo.printHelp();
		}
	}
	
	/**
	 * These getters create their instance lazily. They are synchronized so concurrent first calls
	 * from worker threads still get one shared instance.
	 */
	public static synchronized IContainerManager getContainerManager() {
		if (containerManager == null) {
			containerManager = new CmContainerManager();
		}
		return containerManager;
	}
	
	public static synchronized EventManager getEventManager() {
		if (eventManager == null) {
			eventManager = new EventManager();
		}
		return eventManager;
	}
	
	/**
	 * Falls back to the current System.out if called before main stores the console stream. After
	 * the redirect, that fallback would be the discarding stream.
	 */
	public static synchronized PrintStream getOutputPrinter() {
		if (outputStream == null) {
			return System.out;
		}
		return outputStream;
	}
	
	public static synchronized ILicenseRepository getLicenseRepository() {
		if (licenseRepository == null) {
			licenseRepository = new VectorRemoteLicenseRepository();
		}
		return licenseRepository;
	}

}
