/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.finder;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes of a package and its subpackages, in directories and jar files of the
 * thread context class loader, that carry any of the given runtime annotations.
 */
public class ClassFinder {

	private ClassFinder() {
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<Class<?>> find(String packageName, Class[] annotations) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ClassFinder.class.getClassLoader();
		}
		String path = packageName.replace('.', '/');
		Set<String> names = new LinkedHashSet<String>();
		try {
			Enumeration<URL> urls = loader.getResources(path);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					scanDirectory(new File(url.toURI()), packageName, names);
				} else {
					URLConnection connection = url.openConnection();
					if (connection instanceof JarURLConnection) {
						connection.setUseCaches(false);
						scanJar(((JarURLConnection) connection).getJarFile(), path, names);
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		List<Class<?>> result = new ArrayList<Class<?>>();
		for (String name : names) {
			Class<?> clazz;
			try {
				clazz = Class.forName(name, false, loader);
			} catch (ClassNotFoundException e) {
				continue;
			} catch (LinkageError e) {
				continue;
			}
			for (Class annotation : annotations) {
				if (annotation.isAnnotation() && clazz.isAnnotationPresent((Class<? extends Annotation>) annotation)) {
					result.add(clazz);
					break;
				}
			}
		}
		return result;
	}

	private static void scanDirectory(File dir, String packageName, Set<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (file.isDirectory()) {
				scanDirectory(file, packageName + "." + name, names);
			} else if (isClassFile(name)) {
				names.add(packageName + "." + name.substring(0, name.length() - 6));
			}
		}
	}

	private static void scanJar(JarFile jar, String path, Set<String> names) throws IOException {
		try {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (name.startsWith(path + "/") && isClassFile(name.substring(name.lastIndexOf('/') + 1))) {
					names.add(name.substring(0, name.length() - 6).replace('/', '.'));
				}
			}
		} finally {
			jar.close();
		}
	}

	private static boolean isClassFile(String fileName) {
		return fileName.endsWith(".class") && fileName.indexOf('-') < 0;
	}

}
