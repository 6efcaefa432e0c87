/*
 * Linear-scan helpers over a Collection using Predicate: filter copies each match into a new
 * ArrayList in iteration order, find returns the first match, and a null collection gives an empty
 * list or null.
 */
package org.norlevan.ngn.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

	public static <T> List<T> filter(Collection<T> target, Predicate<T> predicate) {
		List<T> result = new ArrayList<T>();

		if (target != null) {
			for (T el : target) {
				if (predicate.matches(el)) {
					result.add(el);
				}
			}
		}

		return result;
	}

	public static <T> T find(Collection<T> target, Predicate<T> predicate) {
		if (target != null) {
			for (T el: target) {
				if (predicate.matches(el)) {
					return el;
				}
			}
		}

		return null;
	}

}
