/*
 * Sets each @InitWithId field declared on the target's own class, not a superclass, to
 * root.findViewById of its id, rooting an activity at its decor view; a field that can't be set is
 * printed and skipped.
 */
package net.dalrovia.kunai.support;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Fills every field annotated with @InitWithId with the view of that id.
 */
public class FindViewsByAnnotations {

	public static void init(Activity activity) {
		init(activity, activity.getWindow().getDecorView());
	}

	public static void init(Object target, View root) {
		for (Field f : target.getClass().getDeclaredFields()) {
			InitWithId id = f.getAnnotation(InitWithId.class);
			if (id != null) {
				try {
					f.setAccessible(true);
					f.set(target, root.findViewById(id.value()));
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
