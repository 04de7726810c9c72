package de.selsavel.server.importer.diff;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Structural difference of two objects, as a tree: a node names a field and holds its left and right
 * values; its children are the differing parts of those values.
 * <p>
 * Simple values (numbers, strings, enums, booleans, dates, ...) and values of different classes are
 * compared with {@code equals} and give leaves. Lists and arrays are compared by index
 * ({@code [0]}, {@code [1]}, ...), maps by key, other objects field by field (declared fields of the
 * class and its superclasses, without static, transient and synthetic ones). Only differing parts
 * become children, so two equal objects give a node without children; when one side is null, every
 * non-null part of the other side is listed. The root is named after the class of its values.
 *
 * @param <T> type of the compared values
 */
public final class DeepDiff<T> {

	private final String fieldName;

	private final T left;

	private final T right;

	private final List<DeepDiff<?>> diffs;

	private DeepDiff(String fieldName, T left, T right, List<DeepDiff<?>> diffs) {
		this.fieldName = fieldName;
		this.left = left;
		this.right = right;
		this.diffs = Collections.unmodifiableList(diffs);
	}

	/**
	 * Compares two values; either may be null.
	 */
	public static <T> DeepDiff<T> diff(T left, T right) {
		final Object any = left != null ? left : right;
		// Named after the left value's class when both are set; with both null the root has an
		// empty name.
		final String rootName = any != null ? any.getClass().getSimpleName() : "";
		// An identity set, so distinct but equal objects are still compared. Only objects on the
		// current path count as visited.
		return diff(rootName, left, right, Collections.newSetFromMap(new IdentityHashMap<>()));
	}

	/**
	 * Field name of this node: the root's class name, a field name, "[index]" or "[key]".
	 */
	public String getFieldName() {
		return fieldName;
	}

	public T getLeft() {
		return left;
	}

	public T getRight() {
		return right;
	}

	/**
	 * Read-only; empty for leaves and for equal complex values.
	 */
	public List<DeepDiff<?>> getDiffs() {
		return diffs;
	}

	/**
	 * True when the two values differ.
	 */
	public boolean isDifferent() {
		// A null against a non-null value always differs, even when the other side has no parts to
		// list.
		if (!diffs.isEmpty() || (left == null) != (right == null)) {
			return true;
		}
		// Complex values without differing parts count as equal, whatever their equals method
		// says.
		return isLeafValue(left, right) && !Objects.equals(left, right);
	}

	private static <T> DeepDiff<T> diff(String name, T left, T right, Set<Object> path) {
		if (isLeafValue(left, right)) {
			return new DeepDiff<>(name, left, right, Collections.emptyList());
		}
		// The same instance on both sides has no differences; an object met again below itself is
		// not followed, so cycles end.
		if (left == right || (left != null && path.contains(left)) || (right != null && path.contains(right))) {
			return new DeepDiff<>(name, left, right, Collections.emptyList());
		}
		if (left != null) {
			// Both sides are recorded, so a cycle on either side ends the descent.
			path.add(left);
		}
		if (right != null) {
			path.add(right);
		}
		try {
			final List<DeepDiff<?>> children = new ArrayList<>();
			final Object any = left != null ? left : right;
			// With one side null, every item of the other side is compared against null and
			// listed.
			if (any.getClass().isArray() || any instanceof List) {
				final List<Object> leftItems = asList(left);
				final List<Object> rightItems = asList(right);
				for (int i = 0; i < Math.max(leftItems.size(), rightItems.size()); i++) {
					// Missing items read as null. For example, [a, b] against [a] gives one child
					// "[1]" with a null right value.
					addIfDifferent(children, diff("[" + i + "]", item(leftItems, i), item(rightItems, i), path));
				}
			} else if (any instanceof Map) {
				final Map<?, ?> leftMap = left != null ? (Map<?, ?>) left : Collections.emptyMap();
				final Map<?, ?> rightMap = right != null ? (Map<?, ?>) right : Collections.emptyMap();
				// Left keys come first in left order, then keys found only on the right. A key
				// mapped to null and a missing key both read as null and do not differ.
				final Set<Object> keys = new LinkedHashSet<>(leftMap.keySet());
				keys.addAll(rightMap.keySet());
				for (Object key : keys) {
					addIfDifferent(children, diff("[" + key + "]", leftMap.get(key), rightMap.get(key), path));
				}
			} else {
				// Both sides have the same class here, since values of different classes are
				// leaves.
				for (Field field : fieldsOf(any.getClass())) {
					addIfDifferent(children, diff(field.getName(), read(field, left), read(field, right), path));
				}
			}
			return new DeepDiff<>(name, left, right, children);
		} finally {
			// Removed on the way back up, so an object shared by two branches is compared in each.
			path.remove(left);
			path.remove(right);
		}
	}

	private static void addIfDifferent(List<DeepDiff<?>> children, DeepDiff<?> child) {
		if (child.isDifferent()) {
			children.add(child);
		}
	}

	/**
	 * Values compared as a whole: nulls on both sides, values of different classes, simple types and
	 * collections without order (sets); lists, arrays, maps and other objects are compared by parts.
	 */
	private static boolean isLeafValue(Object left, Object right) {
		if (left == null && right == null) {
			return true;
		}
		// Two Lists or two Maps are compared by parts even when their classes differ, e.g.
		// ArrayList against LinkedList.
		if (left instanceof List && right instanceof List || left instanceof Map && right instanceof Map) {
			return false;
		}
		if (left != null && right != null && left.getClass() != right.getClass()) {
			return true;
		}
		final Object any = left != null ? left : right;
		if (any.getClass().isArray() || any instanceof List || any instanceof Map) {
			return false;
		}
		return isSimple(any);
	}

	private static boolean isSimple(Object value) {
		final Class<?> clazz = value.getClass();
		// Every java. and javax. class counts as simple, so JDK objects are never walked by
		// reflection. Collection here makes sets leaves.
		return clazz.isPrimitive() || clazz.isEnum() || value instanceof Enum || value instanceof CharSequence
				|| value instanceof Number || value instanceof Boolean || value instanceof Character
				|| value instanceof Temporal || value instanceof TemporalAmount || value instanceof Date
				|| value instanceof UUID || value instanceof Class || value instanceof Collection
				|| clazz.getName().startsWith("java.") || clazz.getName().startsWith("javax.");
	}

	private static List<Object> asList(Object value) {
		if (value == null) {
			return Collections.emptyList();
		}
		if (value instanceof List) {
			return new ArrayList<>((List<?>) value);
		}
		// Also handles primitive arrays, boxing each element.
		final int length = Array.getLength(value);
		final List<Object> items = new ArrayList<>(length);
		for (int i = 0; i < length; i++) {
			items.add(Array.get(value, i));
		}
		return items;
	}

	private static Object item(List<Object> items, int index) {
		return index < items.size() ? items.get(index) : null;
	}

	private static List<Field> fieldsOf(Class<?> clazz) {
		final List<Field> fields = new ArrayList<>();
		// Superclass fields first, so a subclass lists the common fields in the same order.
		final List<Class<?>> hierarchy = new ArrayList<>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			hierarchy.add(0, c);
		}
		for (Class<?> c : hierarchy) {
			for (Field field : c.getDeclaredFields()) {
				final int modifiers = field.getModifiers();
				if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private static Object read(Field field, Object owner) {
		if (owner == null) {
			return null;
		}
		try {
			// A field that cannot be made accessible is rethrown as IllegalStateException.
			field.setAccessible(true);
			return field.get(owner);
		} catch (IllegalAccessException | RuntimeException e) {
			throw new IllegalStateException("cannot read field " + field, e);
		}
	}
}
