/*
 * Runs a one-time startup step driven by the jar holding this class. It reads serial values from
 * the manifest, then reads serialized byte arrays in a fixed order from the META-INF entry named
 * by the serial number. From those arrays it defines classes in this class's loader and stops if
 * the recorded expiry has passed. transform removes a per-byte offset, decode calls a method on
 * the first class defined, and defineClass reaches ClassLoader.defineClass through reflection. The
 * loaded flag makes later calls return at once.
 */
package com.alsazo.shared2.listener;

import java.io.File;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.servlet.ServletContextEvent;

class Loader {
	
	private static final Logger logger		= Logger.getLogger(IdhContextLoaderListener.class.getName());
	/**
	 * SimpleDateFormat is not thread-safe, and these instances are used only inside the
	 * synchronized init.
	 */
	private static final SimpleDateFormat sdfIn	= new SimpleDateFormat("yyyyMMddHHmmss");
	private static final SimpleDateFormat sdfOut= new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
	
	private static Long expiredDate;
	private static Boolean loaded = false;
	
	// Undoes the byte offset derived from the manifest's serial major/minor values
	private static byte[] transform(byte[] bytes, int hash, int shift) {
		for (int i = 0 ; i < bytes.length; i++) {
			// Subtracts (hash << shift) + hash from each byte in place, wrapping modulo 256. For
			// hash 3 and shift 2 that is 12 + 3 = 15 per byte.
			bytes[i] -= (hash << shift) + hash;
		}
		return bytes;
	}
	
	// Decodes with the class that was defined from the serial entry
	private static byte[] decode(byte[] bytes) throws Exception {
		// The $U class exists only after init has defined it, so decode must not run before that
		// step.
		Class<?> clazz = Class.forName(Loader.class.getPackage().getName() + ".$U");
		Method mtd = clazz.getMethod("$$", byte[].class);
		return (byte[])mtd.invoke(null, new Object[] { bytes });
	}
	
	private static void defineClass(ClassLoader classLoader, String name, byte[] bytes) throws Exception {
		// defineClass is protected on ClassLoader, so it is looked up reflectively and made
		// accessible.
		Method mtd = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
		mtd.setAccessible(true);
		mtd.invoke(classLoader, name, bytes, 0, bytes.length);
	}

	public static void init(ServletContextEvent event) throws Exception {
		synchronized (loaded) {
			// Returns at once if an earlier call finished.
			if (Boolean.TRUE.equals(loaded)) return;
			ClassLoader cl = Loader.class.getClassLoader();
			
			byte[] bytes;
			
			String expireDate = "";
			String serialNumber = "";
			
			// Works only when this class was loaded from a jar file that has a manifest.
			File file = new File(Loader.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
			JarFile jarFile = new JarFile(file);
			Manifest manifest = jarFile.getManifest();
			Attributes attr = manifest.getMainAttributes();
			serialNumber = attr.getValue("Serial-Number");
			// A missing or non-numeric Serial-Major or Serial-Minor throws NumberFormatException.
			int major = Integer.parseInt(attr.getValue("Serial-Major"));
			int minor = Integer.parseInt(attr.getValue("Serial-Minor"));
			
			jarFile.getEntry("META-INF/" + serialNumber);
			
			// The entry holds a transformed class name, then that class's bytes, then a decoded
			// expiry, then an int count, then that many name and bytes pairs, and the reads must
			// follow that order.
			ObjectInputStream ois = new ObjectInputStream(jarFile.getInputStream(new ZipEntry("META-INF/" + serialNumber)));
			
			bytes = (byte[])ois.readObject();
			bytes = transform(bytes, major, minor);
			String name = new String(bytes);
			
			bytes = (byte[])ois.readObject();
			bytes = transform(bytes, major, minor);
			// This first definition is what makes decode usable for every read after it.
			defineClass(cl, name, bytes);
			
			bytes = (byte[])ois.readObject();
			bytes = decode(bytes);
			expireDate = new String(bytes);
			
			// The expiry is a yyyyMMddHHmmss number, or -1 for no limit, and since its digits run
			// from year down to second, a larger number is a later time.
			expiredDate = Long.parseLong(expireDate);
			
			logger.info("SN : " + serialNumber);
			logger.info("EXP: " + (expiredDate != -1 ? sdfOut.format(sdfIn.parse(expireDate)) : "UNLIMITED"));
			
			long now = Long.parseLong(sdfIn.format(new Date()));
			if (expiredDate != -1 && now > expiredDate) {
				// The jar is closed before the exception, which reaches the context listener and
				// stops startup.
				jarFile.close();
				throw new Exception("Application has been expired, please contact your vendor for a new Serial Number");
			}
			
			int cnt = ois.readInt();
			for (int i = 0 ; i < cnt ; i++) {
				bytes  = (byte[])ois.readObject();
				bytes  = decode(bytes);
				name  = new String(bytes);
				
				bytes  = (byte[])ois.readObject();
				bytes  = decode(bytes);
				defineClass(cl, name, bytes);
			}
			jarFile.close();
			// The flag is set only after every step succeeds, so a call that failed partway runs
			// again next time.
			loaded = true;
			return;
		}
		
	}
	
	/**
	 * Has an empty body and leaves loaded unchanged.
	 */
	public static void destroy() {};
	
}
