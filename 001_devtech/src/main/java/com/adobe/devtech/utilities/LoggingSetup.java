package com.adobe.devtech.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enables enhanced logging when a marker file exists (or can be created) in the storage
 * directory, and points the log output to that directory.
 *
 */
public class LoggingSetup {

	private static final String APPBUILDER_LOG_ENABLER = "AppBuilderLoggingEnabled.cfg";
	private static final String ENHANCED_LOGGING_CONFIGURATION_FILE = "log4j-enhanced.properties";

	private static final Logger LOG = LoggerFactory.getLogger(LoggingSetup.class);

	public static void perform(){
		perform(null);
	}
	
	public static void perform(String storageDirectory){
		String homeDir = storageDirectory != null ? storageDirectory : System.getProperty("user.home"); //this is where the output logs will go if the flag is set and we create the file

		// we'll try to create the file, in case that fails, make a note
		File configFile = new File(homeDir, APPBUILDER_LOG_ENABLER);
		boolean loggingSpecificallyEnabled = configFile.exists();
			
		if(!loggingSpecificallyEnabled){
			try {
				configFile.createNewFile();
				loggingSpecificallyEnabled=true;
			} catch (IOException e) {
				LOG.info("failing with message: " + e.getMessage());
				loggingSpecificallyEnabled = false;
			}
		}

		if(loggingSpecificallyEnabled){	//Note if the config file couldn't be created, logging won't be enabled.
			Properties props = new Properties();
			try {
				//Load the properties file from the classpath.
				InputStream configStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(ENHANCED_LOGGING_CONFIGURATION_FILE);
				props.load(configStream);
				configStream.close();

			} catch (IOException e) {
				LOG.info("failing with message: " + e.getMessage());
				System.out.println("Error: Cannot laod configuration file ");
			}
			//Here we override the log location with the storage directory.
			LOG.info("homeDir:"+homeDir);
			props.setProperty("log.directory", homeDir);
			LOG.info("size: "+props.size());
			LOG.info(props.toString());
			PropertyConfigurator.configure(props); //Refresh the log4j configuration
		}
		LOG.info(System.getProperties().toString());
	}

}
