package net.dalrovia.db.support;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Finds the classes annotated with @Entity in the app's package and its sub-packages, in every
 * class folder that the app's class loader reads (a folder may be listed by more than one loader).
 */
public class AnnotationScanner {

	public static List<Class<?>> getModels(Context ctx) throws PackageManager.NameNotFoundException,
			IOException, URISyntaxException, ClassNotFoundException {
		List<Class<?>> models = new ArrayList<Class<?>>();
		String packageName = ctx.getPackageName();
		Enumeration<URL> roots = ctx.getClassLoader().getResources(packageName.replace('.', '/'));
		while (roots.hasMoreElements()) {
			URL root = roots.nextElement();
			if ("file".equals(root.getProtocol())) {
				scan(new File(root.toURI()), packageName, ctx.getClassLoader(), models);
			}
		}
		return models;
	}

	private static void scan(File dir, String packageName, ClassLoader loader, List<Class<?>> models)
			throws ClassNotFoundException {
		for (File f : dir.listFiles()) {
			String name = f.getName();
			if (f.isDirectory()) {
				scan(f, packageName + "." + name, loader, models);
			} else if (name.endsWith(".class")) {
				Class<?> c = Class.forName(packageName + "." + name.substring(0, name.length() - 6), false, loader);
				if (c.isAnnotationPresent(Entity.class) && !models.contains(c)) {
					models.add(c);
				}
			}
		}
	}
}
