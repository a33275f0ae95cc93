/*
 * Command-line entry point that parses -name=value arguments into a static map, checks the
 * required ones, then dispatches on the appStore value. Android arguments go to JarSigner.sign,
 * apple ones to Signer.sign, and windows only prints a notice. The failure paths print the usage
 * text and return instead of exiting with an error status. main reads only from the shared map, so
 * arguments must be parsed before any lookup.
 */
package com.adobe.devtech.tools;

import com.adobe.devtech.codesign.Signer;
import com.adobe.devtech.tools.model.KeystoreType;
import com.adobe.devtech.tools.model.StoreType;

import java.io.File;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdSign {

	private static final Logger LOG = LoggerFactory.getLogger(CmdSign.class);
	private static final String USAGE = "Usage: java -jar signer-jar-with-dependencies.jar -unsignedFile=... "
	    + "-signedFile=...  -keystorePath=... -certPwd=...  "
	    + "-appStore=[apple -provisionPath=... -folioPath=...]|[android  [-keystoreType=JKS|PKCS12] [-pkAlias=...] [-pkPwd=...] [-signAlgorithm=...]]";
	private static final String APPSTORE = "appStore";
	private static final String UNSIGNED_FILE = "unsignedFile";
	private static final String SIGNED_FILE = "signedFile";
	private static final String KEYSTORE_TYPE = "keystoreType";
	private static final String KEYSTORE_PATH = "keystorePath";
	private static final String CERT_PASSWORD = "certPwd";
	private static final String PRIVATE_KEY_ALIAS = "pkAlias";
	private static final String PRIVATE_KEY_PASSWORD = "pkPwd";
	private static final String SIGN_ALGORITHM = "signAlgorithm";
	private static final String WINDOWS_NOT_IMPLEMENTED = "Windows signing was not implemented yet.";
	private static final String KEYSTORE = "keystore";
	private static final String DEFAULT_SIGN_ALGORITHM = "SHA256withRSA";
	private static final String PROVISION_PATH = "provisionPath";
	private static final String FOLIO_PATH = "folioPath";
	private static final String SUCCESS = "The application was successfully signed";
	/**
	 * Only these names are recognised; processArguments searches for each of them, so any other
	 * argument is ignored.
	 */
	private static final String[] arguments = { APPSTORE, UNSIGNED_FILE, SIGNED_FILE, KEYSTORE_TYPE,
	    KEYSTORE_PATH, CERT_PASSWORD, SIGN_ALGORITHM, PRIVATE_KEY_ALIAS, PRIVATE_KEY_PASSWORD,
	    PROVISION_PATH, FOLIO_PATH };
	/**
	 * Shared static state; processArguments clears it first, so each parsed run starts from an
	 * empty map.
	 */
	private static HashMap<String, String> argVals = new HashMap<String, String>(arguments.length);

	private CmdSign() {

	}

	public static void main(final String[] args) {

		if (!checkAndProcessArguments(args)) {
			return;
		}

		if (!verifyAppStorePresent()) {
			return;
		} else {
			// check APPSTORE type and verify arguments
			final String appStore = argVals.get(APPSTORE);
			StoreType appStoreEnum = null;
			try {
				// The value is upper-cased before matching a StoreType constant, so 'apple'
				// becomes APPLE, while an unknown store makes valueOf throw and falls through to
				// the usage text.
				appStoreEnum = StoreType.valueOf(appStore.toUpperCase());
			} catch (final Exception e) {
				LOG.error("Failed with exception: " + e.getMessage());
				printHelp();
				return;
			}
			final String unsignedFile = argVals.get(UNSIGNED_FILE);
			final String signedFile = argVals.get(SIGNED_FILE);
			final String keystorePath = argVals.get(KEYSTORE_PATH);
			final String certPassword = argVals.get(CERT_PASSWORD);
			// These four values are required for every store, windows included, before the switch
			// is reached.
			if (unsignedFile == null || signedFile == null || keystorePath == null
			    || certPassword == null) {
				printHelp();
				return;
			}
			switch (appStoreEnum) {
			case ANDROID:
				String signAlgorithm = argVals.get(SIGN_ALGORITHM);
				if (signAlgorithm == null) {
					signAlgorithm = DEFAULT_SIGN_ALGORITHM;
				}
				String keystoreType = argVals.get(KEYSTORE_TYPE);
				// When no valid type is given, the path ending decides: a path ending in
				// 'keystore' or 'jks' gives JKS, and anything else, such as 'cert.p12', gives
				// PKCS12.
				if (keystoreType == null || !KeystoreType.containsStr(keystoreType)) {
					keystoreType = !keystorePath.endsWith(KEYSTORE)
					    && !keystorePath.endsWith(KeystoreType.JKS.name().toLowerCase()) ? KeystoreType.PKCS12
					    .name() : KeystoreType.JKS.name();
				}
				final String privateKeyAlias = argVals.get(PRIVATE_KEY_ALIAS);
				String privateKeyPassword = argVals.get(PRIVATE_KEY_PASSWORD);
				// Without -pkPwd the certificate password is reused for the private key.
				if (privateKeyPassword == null) {
					privateKeyPassword = certPassword;
				}
				// The key password is passed only when an alias was given; a null result from
				// JarSigner.sign counts as failure and shows the usage text.
				if (null == JarSigner.sign(new File(unsignedFile), new File(signedFile), keystoreType,
				    keystorePath, certPassword.toCharArray(), signAlgorithm, privateKeyAlias, privateKeyAlias == null ? null
				        : privateKeyPassword.toCharArray())) {
					printHelp();
					return ;
				} else {
					printSuccess();
				}
				break;
			case APPLE:
				final String provisionPath = argVals.get(PROVISION_PATH);
				if (provisionPath == null) {
					printHelp();
					return ;
				}
				final String folioPath = argVals.get(FOLIO_PATH);
				try {
					// The folio is optional and passed as null when absent; any exception thrown
					// while signing is logged and the usage text is shown.
					Signer.sign(new File(keystorePath), certPassword, new File(provisionPath), new File(
					    unsignedFile), new File(signedFile), folioPath != null ? new File(folioPath) : null);
					printSuccess();
				} catch (final Exception e) {
					LOG.error("Failed with exception: " + e.getMessage());
					printHelp();
				}
				break;
			case WINDOWS:
				System.out.println(WINDOWS_NOT_IMPLEMENTED);
				break;
			default:
				printHelp();
				return ;
			}
		}
	}

	private static boolean verifyAppStorePresent() {
		if (!argVals.containsKey(APPSTORE)) {
			/*
			 * There is no appstore parameter you have to supply a valid one for
			 * the arguments to make any sense
			 */
			printHelp();
			return false;
		}
		return true;
	}

	private static boolean checkAndProcessArguments(final String[] args) {
		// A null or empty array stops before parsing, so the map is not cleared in that case.
		if (args == null || 0 == args.length) {
			LOG.warn("0 arguments input detected");
			printHelp();
			return false;
		}
		processArguments(args);
		return true;
	}

	private static void processArguments(final String[] args) {
		argVals.clear();
		for (final String argument : arguments) {
			// For each known name only the first matching argument is used, so a repeated -certPwd
			// keeps its earliest value, even when that earliest one has an empty value.
			innerloop: for (final String arg : args) {
				if (processSingleArgument(argument, arg)) {
					break innerloop;
				}
			}
		}
	}

	private static boolean processSingleArgument(final String argument, final String arg) {
		final String commandArgument = "-" + argument;
		// Matching is by substring, not by prefix: an argument only has to contain '-name' and an
		// '=' anywhere, so '--appStore=apple' also matches appStore.
		if (arg.indexOf(commandArgument) != -1 && arg.indexOf("=") != -1) {
			storeArgumentValue(argument, extractArgumentValue(arg));
			return true;
		}
		return false;
	}

	private static void storeArgumentValue(final String argument, final String argValue) {
		if (argValue != null) {
			argVals.put(argument, argValue);
		}
	}

	private static String extractArgumentValue(final String arg) {
		final int equalIndex = arg.indexOf("=");
		// Takes everything after the first '=', so '-certPwd=a=b' gives 'a=b'; an argument ending
		// in '=' yields null and is not stored, leaving that name unset.
		return equalIndex + 1 < arg.length() ? arg.substring(equalIndex + 1) : null;
	}

	private static void printHelp() {
		System.out.println(USAGE);
	}

	private static void printSuccess() {
		System.out.println(SUCCESS);
	}
}
