/*
 * Stand-in for the jain I18N add-on (com.jain.addon), written from the project's calls.
 */
package com.jain.addon.i18N.component;

import com.google.common.collect.MapMaker;
import com.jain.addon.JNIComponentInit;
import com.jain.addon.resource.I18NProvider;
import com.vaadin.event.MarkedAsDirtyConnectorEvent;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.VaadinRequest;
import com.vaadin.shared.Registration;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UI base that initialises and translates the components attached to it.
 * <p>
 * {@link #init(VaadinRequest)} registers a listener on the UI's connector tracker and then calls
 * {@link #initialize(VaadinRequest)}. Every connector attached to the UI is marked dirty first, so the
 * listener sees each newly attached component (also windows added with {@code addWindow} and
 * components added later to any container, custom component or panel) and hooks an attach
 * listener; when the attach is complete, each {@link JNIComponentInit} method of the component and
 * its superclasses is called, once per component instance.
 * <p>
 * Captions, descriptions, label values and notification texts that look like message keys (e.g.
 * {@code widget.caption.x}) are replaced by their text from {@link #getI18nProvider()}: on attach,
 * and before each response for everything changed in the round trip.
 */
public abstract class I18NUI extends UI {

	private static final Logger logger = LoggerFactory.getLogger(I18NUI.class);

	/** a message key: dotted identifier, optionally followed by ':'-separated parameter keys */
	private static final Pattern MESSAGE_KEY = Pattern.compile("[A-Za-z_$][\\w$-]*(\\.[\\w$-]+)+(:[^\\s:]*)*");

	/** the {@link JNIComponentInit} methods per class, superclass methods first */
	private static final ClassValue<List<Method>> INIT_METHODS = new ClassValue<List<Method>>() {
		@Override
		protected List<Method> computeValue(Class<?> type) {
			Deque<Class<?>> hierarchy = new ArrayDeque<>();
			for (Class<?> c = type; c != null && c != Object.class && !c.getName().startsWith("com.vaadin."); c = c.getSuperclass()) {
				hierarchy.push(c);
			}
			List<Method> methods = new ArrayList<>();
			Set<String> seen = new HashSet<>();
			for (Class<?> c : hierarchy) {
				for (Method m : c.getDeclaredMethods()) {
					if (m.isAnnotationPresent(JNIComponentInit.class) && m.getParameterCount() == 0 && !m.isBridge()
							&& !Modifier.isStatic(m.getModifiers())) {
						// an overriding method is reached through the superclass method already
						String key = Modifier.isPrivate(m.getModifiers()) ? c.getName() + "#" + m.getName() : m.getName();
						if (seen.add(key)) {
							m.setAccessible(true);
							methods.add(m);
						}
					}
				}
			}
			return Collections.unmodifiableList(methods);
		}
	};

	/** components whose init methods ran (weak, so detached components can go) */
	private transient Set<Component> initialized;
	/** components waiting for the end of their attach */
	private transient Set<Component> pending;

	/**
	 * @return the provider of the texts of this UI
	 */
	public abstract I18NProvider getI18nProvider();

	/**
	 * Builds the UI; called by {@link #init(VaadinRequest)} once the attach handling is in place.
	 */
	protected abstract void initialize(VaadinRequest request);

	@Override
	protected void init(VaadinRequest request) {
		getConnectorTracker().addMarkedAsDirtyListener(this::connectorMarkedAsDirty);
		initialize(request);
	}

	private Set<Component> initialized() {
		if (initialized == null) {
			initialized = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());
		}
		return initialized;
	}

	private Set<Component> pending() {
		if (pending == null) {
			pending = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());
		}
		return pending;
	}

	private void connectorMarkedAsDirty(MarkedAsDirtyConnectorEvent event) {
		ClientConnector connector = event.getConnector();
		if (connector == this) {
			return;
		}
		// makes sure beforeClientResponse of the UI runs in this round trip
		markAsDirty();
		if (connector instanceof Component) {
			Component component = (Component) connector;
			if (!initialized().contains(component) && pending().add(component)) {
				// the attach listener fires after the component and its children are attached
				Registration[] registration = new Registration[1];
				registration[0] = component.addAttachListener(e -> {
					registration[0].remove();
					pending().remove(component);
					attached(component);
				});
			}
		}
	}

	@Override
	public void beforeClientResponse(boolean initial) {
		super.beforeClientResponse(initial);
		for (ClientConnector connector : new ArrayList<>(getConnectorTracker().getDirtyConnectors())) {
			if (connector instanceof Component && connector != this) {
				Component component = (Component) connector;
				if (component.isAttached() && !initialized().contains(component)) {
					attached(component);
				} else {
					translate(component);
				}
			} else if (connector instanceof Notification) {
				Notification notification = (Notification) connector;
				String caption = translate(notification.getCaption());
				if (caption != notification.getCaption()) {
					notification.setCaption(caption);
				}
				String description = translate(notification.getDescription());
				if (description != notification.getDescription()) {
					notification.setDescription(description);
				}
			}
		}
	}

	/**
	 * Runs the init methods of a newly attached component (once) and translates its texts.
	 */
	private void attached(Component component) {
		if (!initialized().add(component)) {
			return;
		}
		translate(component);
		for (Method method : INIT_METHODS.get(component.getClass())) {
			try {
				method.invoke(component);
			} catch (InvocationTargetException e) {
				logger.error("init method {} of {} failed", method.getName(), component.getClass().getName(), e.getCause());
			} catch (IllegalAccessException e) {
				logger.error("init method {} of {} not accessible", method.getName(), component.getClass().getName(), e);
			}
		}
	}

	private void translate(Component component) {
		String caption = translate(component.getCaption());
		if (caption != component.getCaption()) {
			component.setCaption(caption);
		}
		if (component instanceof AbstractComponent) {
			AbstractComponent ac = (AbstractComponent) component;
			String description = translate(ac.getDescription());
			if (description != ac.getDescription()) {
				ac.setDescription(description);
			}
		}
		if (component instanceof Label) {
			Label label = (Label) component;
			String value = translate(label.getValue());
			if (value != label.getValue()) {
				label.setValue(value);
			}
		}
	}

	/**
	 * @return the text for a message key, or the same string instance if it is no key or has no text
	 */
	private String translate(String text) {
		if (text == null || !MESSAGE_KEY.matcher(text).matches()) {
			return text;
		}
		I18NProvider provider = getI18nProvider();
		String translated = provider == null ? null : provider.getText(getLocale(), text);
		return translated == null || translated.isEmpty() || translated.equals(text) ? text : translated;
	}
}
