/*
 * Checks that every class file inside a jar is signed by one of a known set of public keys. A
 * single instance, created on first use, loads the accepted keys once through
 * FileUtils.getPublicKeyList. validate then reads each .class entry, takes its first certificate's
 * public key, encodes that key as Base64 and compares it against the list. It throws
 * LaunchException on the first entry that is unsigned or not recognised.
 */
package com.brasavia.launch.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarChecker {
	
	private static JarChecker instance;
	
	private static List<String> rsaKeyList = new ArrayList<>();
	
	private JarChecker() throws LaunchException {

		try {
			// An IOException while loading the key list comes out of instance() as an unchecked
			// RuntimeException.
			rsaKeyList = FileUtils.getPublicKeyList();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static JarChecker instance() throws LaunchException {
		if (instance == null) {
			instance = new JarChecker();
		}
	    return instance;
	}
	
	public void validate(String fileName) throws LaunchException {
				
		// Filters to jar files
		if (fileName.endsWith(".jar"))
		{
			// Names that don't end in .jar return with no check. Try-with-resources closes the
			// JarFile even when a LaunchException is thrown below.
			try (JarFile jarFile = new JarFile(fileName)) {
				Enumeration<JarEntry> entries = jarFile.entries();
				
				while (entries.hasMoreElements()) {
					JarEntry je = entries.nextElement();
					
					if (je == null)
						continue;
								
					String entryName = je.getName();
					if (entryName.endsWith(".class"))
					{
						InputStream is = jarFile.getInputStream(je);
						
						// Need to read jar entry first in order to get the certificates
						while (is.read() != -1)
						{ }
						
						// Get certificates
						Certificate[] certs = je.getCertificates();
						if(certs != null)
						{
							PublicKey publicKey = certs[0].getPublicKey();
							String jarKey = Base64.getEncoder().encodeToString(publicKey.getEncoded());
							
							Iterator<String> rsaIterator = rsaKeyList.iterator();
							
							// key not found in the list of recognized keys? Invalid jar
							if(jarKey != null) {
								boolean keyFound = false;
								while(rsaIterator.hasNext() && !keyFound)
								{
									String rsaKey= rsaIterator.next();
									
									// Example: if the key encodes to a string equal to no list
									// entry, the loop ends with keyFound false and the jar is
									// refused.
									keyFound = jarKey.equals(rsaKey);
								}
								
								if (!keyFound) {
									throw new LaunchException("Jar not signed by recognized key: " + jarFile.getName(), LaunchException.DEFAULT_SUPPORT_MESSAGE);
								}
							}
							else
							{
								throw new LaunchException("Jar encoding failed: " + jarFile.getName()+":"+je.getName(), LaunchException.DEFAULT_SUPPORT_MESSAGE);
							}
						}
						else
						{
				            // Class files must be signed!
				            throw new LaunchException("Jar entry not signed: " + jarFile.getName()+":"+je.getName(), LaunchException.DEFAULT_SUPPORT_MESSAGE);
						}
					}
				}
			} catch (IOException|NullPointerException e) {
				// LaunchExceptions thrown inside the try pass through with their own messages.
				// Only I/O and null-pointer failures are wrapped again, with the file name and the
				// cause.
				throw new LaunchException("Error validating jar file: " + fileName, LaunchException.DEFAULT_SUPPORT_MESSAGE, e);
			}
		}
	}

}
