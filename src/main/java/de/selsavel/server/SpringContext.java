package de.selsavel.server;

import java.util.Objects;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * The bean "springContext": keeps the Spring application context in a static field so that code not
 * managed by Spring (DAOs, UI widgets, connectors) can look up beans with {@link #getBean(Class)}.
 * The context is set when Spring creates this bean and cleared again when the context closes.
 */
@Component("springContext")
public class SpringContext implements ApplicationContextAware {

	private static final Logger logger = LoggerFactory.getLogger(SpringContext.class);

	/**
	 * Volatile, so a context set on the thread that starts Spring is seen by request and connector
	 * threads calling getBean.
	 */
	private static volatile ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		logger.debug("application context set: {}", applicationContext.getId());
		setContext(applicationContext);
	}

	private static void setContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	/**
	 * Returns the single bean of the given type from the application context.
	 *
	 * @throws IllegalStateException if no Spring context has been set yet
	 * @throws BeansException if there is no unique bean of that type
	 */
	public static <T> T getBean(Class<T> beanClass) {
		Objects.requireNonNull(beanClass);
		// Read once into a local, so a concurrent destroyed() cannot clear it between the null
		// check and the lookup.
		final ApplicationContext current = context;
		if (current == null) {
			throw new IllegalStateException(
					String.format("no Spring context available to get a bean of %s", beanClass.getName()));
		}
		return current.getBean(beanClass);
	}

	// Clears the static context so that a later context in the same JVM does not see stale beans.
	@PreDestroy
	public void destroyed() {
		setContext(null);
	}
}
