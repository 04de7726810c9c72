package de.selsavel.server.data.filter;

import de.selsavel.server.data.mass.jpa.entities.FilterConfigurationEntity;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a stored filter configuration into a predicate over objects of a given class.
 */
public class FilterProvider {

	private static final Logger logger = LoggerFactory.getLogger(FilterProvider.class);

	/**
	 * Builds a predicate that holds when every criterion of the configuration matches the
	 * object's bean property it names. Criteria naming a property the class does not have are
	 * logged and left out, so an outdated stored filter does not hide everything; no criteria
	 * let everything pass.
	 *
	 * @param type the class of the filtered objects, whose getters are read
	 * @param config the stored filter
	 * @return the combined predicate
	 */
	public <T> Predicate<T> buildPredicate(Class<T> type, FilterConfigurationEntity config) {
		Objects.requireNonNull(type);
		Objects.requireNonNull(config);
		// Criteria are ANDed onto this always-true start, so a configuration without usable
		// criteria passes every item.
		Predicate<T> result = item -> true;
		for (FilterCriteria criteria : config.getCriteriaSet()) {
			final Optional<Method> getter = findGetter(type, criteria.getProperty());
			if (getter.isEmpty()) {
				logger.warn("filter criteria {} ignored: {} has no readable property {}", criteria, type.getName(),
						criteria.getProperty());
				continue;
			}
			final Method method = getter.get();
			// A null item, or a getter that fails and yields null, fails the criterion and so the
			// whole predicate.
			result = result.and(item -> item != null && criteria.matches(read(method, item)));
		}
		return result;
	}

	private static Optional<Method> findGetter(Class<?> type, String property) {
		try {
			// Names follow bean rules, inherited getters included: getDefaultName gives
			// "defaultName", a boolean isActive gives "active", and getClass gives "class".
			// Properties without a getter count as missing.
			return Arrays.stream(Introspector.getBeanInfo(type).getPropertyDescriptors())
					.filter(pd -> pd.getName().equals(property))
					.map(PropertyDescriptor::getReadMethod)
					.filter(Objects::nonNull)
					.findFirst();
		} catch (IntrospectionException e) {
			// The caller then skips the criterion as if the property did not exist.
			logger.error("could not inspect {}", type.getName(), e);
			return Optional.empty();
		}
	}

	private static Object read(Method getter, Object item) {
		try {
			// Called for every tested item; an exception thrown by the getter arrives wrapped in
			// InvocationTargetException.
			return getter.invoke(item);
		} catch (IllegalAccessException | InvocationTargetException e) {
			logger.error("could not read {} of {}", getter.getName(), item, e);
			return null;
		}
	}
}
