/*
 * Builds a perspective's content from a PerspectiveConfiguration tree each time it becomes active.
 * onActivate clears the component and recursively turns each LayoutConfiguration into a Vaadin
 * layout, a split panel, a reflectively created view or an extension. It then sets the result as
 * content and hands each view the views it requires. Views made during one build are collected in
 * viewClasses and viewsWithDependencies, which are cleared once dependencies are injected. Split
 * positions are read from and written to an optional AppLayout keyed by perspective key and layout
 * id; equality uses the key and ordering uses the configured sorting order.
 */
package de.selsavel.server.perspectives.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vaadin.server.Resource;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.PerspectiveConfiguration.LayoutConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.tools.DebugTools;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericPerspective extends AbstractPerspective implements Comparable<GenericPerspective> {

    private static final long serialVersionUID = -8802266667428843761L;

    /**
     * Hides the inherited instance logger inside this class, so messages logged here go under
     * GenericPerspective.
     */
    private static final Logger logger = LoggerFactory.getLogger(GenericPerspective.class);

    /**
     * Shared by createView and createExtension to turn a layout entry's configuration into the
     * view's own configuration bean.
     */
    private static final Gson gson = new GsonBuilder().create();

    private final PerspectiveConfiguration configuration;

    /**
     * Used for the i18n name, the CSS class, the URL and the AppLayout divider keys; the CSS class
     * and the URL drop every "$" from it.
     */
    private final String key;

    private final UserInteractionController uiController;

    /**
     * Keyed by the view's runtime class; if two views of the same class are built, put keeps the
     * later one, so dependency lookups find only that instance.
     */
    private Map<Class<? extends AbstractView<?>>, AbstractView<?>> viewClasses = new HashMap<>();

    private List<AbstractView<?>> viewsWithDependencies = new ArrayList<>();

    /**
     * Stays null until setAppLayout is called; until then, split panels use their configured
     * positions and user moves are not stored.
     */
    private GenericPerspectiveProvider.AppLayout appLayout = null;

    public GenericPerspective(String key, PerspectiveConfiguration config, UserInteractionController uiController) {
        super();
        this.key = key;
        this.configuration = config;
        this.uiController = uiController;
    }

    @Override
    public void initGUI() {

    }

    /**
     * Creates a (sub) layout instance including all of its children.
     * 
     * @param configuration
     */
    private ComponentContainer createLayout(LayoutConfiguration configuration) {
        Objects.requireNonNull(configuration);
        logger.debug("create layout {}", configuration.getId());
        // The container is created before its children, so the tree is built depth-first, with
        // each parent existing before its children are attached.
        ComponentContainer container = createContainer(configuration);
        for (LayoutConfiguration childConfig : configuration.getContent()) {
            // A null entry in the content list, such as one left by a trailing comma in the
            // configuration, is skipped and logged instead of failing the build.
            if (childConfig == null) {
                logger.error("null content in uiconfig. Dangling comma maybe?");
                continue;
            }
            // A child whose view or extension could not be created makes createContainer throw,
            // which aborts the whole build in onActivate.
            ComponentContainer child = createLayout(childConfig);
            logger.debug("add child {} to {}", childConfig.getId(), configuration.getId());
            // An extension decides for itself where to place a child and receives it by id; no
            // addComponent call or expand ratio is applied for it here.
            if (container instanceof GenericPerspectiveExtension) {
                ((GenericPerspectiveExtension) container).registerChild(childConfig.getId(), child);
            } else {
                container.addComponent(child);
                if (container instanceof AbstractOrderedLayout) {
                    // Set only after addComponent, because Vaadin rejects an expand ratio for a
                    // component the layout does not contain; it applies only to HorizontalLayout
                    // and VerticalLayout parents.
                    if (childConfig.getExpandRatio() != null) {
                        AbstractOrderedLayout orderedLayout = (AbstractOrderedLayout) container;
                        orderedLayout.setExpandRatio(child, childConfig.getExpandRatio());
                    }
                }
            }
        }
        return container;
    }

    private ComponentContainer createContainer(PerspectiveConfiguration.LayoutConfiguration configuration) {
        Objects.requireNonNull(configuration);
        final Component component;
        switch (configuration.getType()) {
            case CSS:
                component = new CssLayout();
                break;
            case HorizontalFixed:
                component = new HorizontalLayout();
                break;
            case VerticalFixed:
                component = new VerticalLayout();
                break;
            case Horizontal:
                component = new HorizontalSplitPanel();
                // If the configured position has a fractional part, the long cast drops it, so
                // 33.7 arrives as 33 before it is widened back to float.
                configureSplitPanels((AbstractSplitPanel) component, configuration.getId(),
                        (long) configuration.getSplitPosition());
                break;
            case Vertical:
                component = new VerticalSplitPanel();
                configureSplitPanels((AbstractSplitPanel) component, configuration.getId(),
                        (long) configuration.getSplitPosition());
                break;
            case View:
                component = createView(configuration);
                break;
            case Extension:
                component = createExtension(configuration);
                break;
            default:
                throw new UnsupportedOperationException(String.format("unsupported layout type %s",
                        configuration.getType()));
        }
        // createView and createExtension return null on any failure; this turns that into an
        // exception instead of adding a null child.
        if (component == null) {
            throw new NullPointerException(
                    "Component container can't be null!");
        }

        if (configuration.getWidth() != null) {
            ((ComponentContainer) component).setWidth(configuration.getWidth());
        }

        if (configuration.getHeight() != null) {
            ((ComponentContainer) component).setHeight(configuration.getHeight());
        }

        if (configuration.getCssClass() != null) {
            ((ComponentContainer) component).addStyleName(configuration.getCssClass());
        }
        return (ComponentContainer) component;
    }

    private void configureSplitPanels(AbstractSplitPanel panel, String id, float defaultLocation) {
        float location = defaultLocation;
        // A location stored in the AppLayout for this key and id overrides the configured default.
        if (appLayout != null) {
            location = appLayout.getDividerLocation(key, id, defaultLocation);
        }

        panel.setSplitPosition(location);
        panel.addSplitPositionChangeListener(event -> {
            // Only user drags are stored; the setSplitPosition call above is not user-originated,
            // so it never writes back.
            if (event.isUserOriginated()) {
                // appLayout is read when the event fires, so a layout set after the panel is built
                // still receives later moves.
                if (appLayout != null) {
                    appLayout.updateDividerLocation(key, id, event.getSplitPosition());
                }
			}
        });
    }

    /**
     * Creates an instance of an extension (use-case specific layout element).
     */
    private <C extends ViewConfiguration> ComponentContainer createExtension(LayoutConfiguration configuration) {
        try {
            // The configured class must be an extension with a public constructor taking
            // (AbstractPerspective, UserInteractionController); any mismatch ends in the catch
            // below.
            Class<GenericPerspectiveExtension<C>> viewClass = (Class<GenericPerspectiveExtension<C>>) Class
                    .forName(configuration.getViewClass());
            Constructor<GenericPerspectiveExtension<C>> constructor = viewClass.getConstructor(AbstractPerspective.class,
                    UserInteractionController.class);
            GenericPerspectiveExtension<C> view = constructor.newInstance(this, uiController);
            Class<C> configClass = view.getConfigurationClass();
            if (configClass != null) {
                // Unlike createView, there is no fallback instance here, so a missing
                // configuration reaches configure as null, because Gson returns null for null
                // input.
                C config = gson.fromJson(configuration.getConfiguration(), configClass);
                view.configure(config);
            }
            return view;
        } catch (Exception e) {
            logger.error("Error adding extension {}", configuration.getViewClass(), e);
            // Every failure is logged and yields null, which createContainer then turns into an
            // exception.
            return null;
        }

    }

    /**
     * Subclasses may override how views are instantiated; reflection failures are wrapped in
     * IllegalStateException, which createView catches and logs.
     */
    protected <T extends ViewConfiguration> AbstractView<T> createViewInstance(UserInteractionController uiController,
            String classifier) {
        try {
            // Unchecked cast; a class that is not an AbstractView fails at the constructor lookup
            // or on first use, not here.
            final Class<AbstractView<T>> viewClass = (Class<AbstractView<T>>) Class.forName(classifier);
            final Constructor<AbstractView<T>> constructor = viewClass.getConstructor(AbstractPerspective.class,
                    UserInteractionController.class);
            return constructor.newInstance(this, uiController);
        } catch (final ClassNotFoundException | NoSuchMethodException | InstantiationException
                | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(String.format("Error creating view instance %s", classifier), e);
        }
    }

    /**
     * Creates an instance of a concrete view.
     */
    public <C extends ViewConfiguration> ComponentContainer createView(LayoutConfiguration configuration) {
        String viewClass = configuration.getViewClass();
        try {
            logger.debug(DebugTools.entry(configuration.getId()));
            AbstractView<C> view = createViewInstance(uiController, viewClass);
            Class<C> configClass = view.getConfigurationClass();
            logger.debug("configure widget {}: {} / {}", configuration.getId(), viewClass, configClass);
            if (configClass != null) {
                C config = gson.fromJson(configuration.getConfiguration(), configClass);
                // When the JSON yields null, a no-arg instance of the config class is used, so
                // configure always gets an object; without an accessible no-arg constructor this
                // throws and the view is dropped.
                if (config == null) {
                    Class<C> clazz = configClass;
                    config = clazz.newInstance();
                }
                view.configure(config);
            }
            // Replaces the view's primary style name, so all generic widgets share the same base
            // CSS class.
            view.setPrimaryStyleName("selsavel-generic-widget");
            view.setMinimumSize(configuration.getMinWidth(), configuration.getMinHeight());
            // Registered so that processDependencies can resolve other views' requirements against
            // this instance.
            viewClasses.put((Class<? extends AbstractView<?>>) view.getClass(), view);
            // Only views that declare at least one required view class are queued for injection.
            if (view.getRequiredViews() != null && !view.getRequiredViews().isEmpty()) {
                viewsWithDependencies.add(view);
            }
            logger.debug(DebugTools.exit(configuration.getId()));
            return view;
        } catch (Exception e) {
            logger.error("Error adding view {}", viewClass, e);
            return null;
        }
    }

    @Override
    public String getCaption() {
        return "";
    }

    @Override
    public String getName() {
        return String.format("perspective.%s.name", key);
    }

    @Override
    @Deprecated
    public String getPermission() {
        // Returns null in place of the inherited perspective:<class name> permission.
        return null;
    }

    @Override
    public Resource getIcon() {
        return configuration.getIconResource();
    }

    @Override
    public boolean isDefault() {
        return configuration.isDefault();
    }

    public boolean isActivatable() {
        return configuration.isActivatable();
    }

    private void clearView() {
        logger.debug(DebugTools.entry());
        // Runs under the UI's session lock; this requires the weakly held UI to still exist,
        // because getSelsavelUI returns null otherwise.
        getSelsavelUI().access(() -> removeAllComponents());
        logger.debug(DebugTools.exit());
    }

    private void setPerspectiveContent(ComponentContainer content) {
        Objects.requireNonNull(content);
        logger.debug(DebugTools.entry());
        getSelsavelUI().access(() -> setContent(content));
        logger.debug(DebugTools.exit());
    }

    /**
     * Requirements are matched by exact class through the viewClasses map, so a view of a subclass
     * does not satisfy a requirement for its parent class.
     */
    private void processDependencies() {
        logger.debug(DebugTools.entry());
        viewsWithDependencies.forEach(entry -> {
            List<AbstractView<?>> viewsToInject = new ArrayList<>();
            entry.getRequiredViews().forEach(vClass -> {
                AbstractView<?> abstractView = viewClasses.get(vClass);
                if (abstractView == null) {
                    // An unresolved requirement is logged and skipped, so the injected list can be
                    // shorter than the requested one.
                    logger.error("Unable to satisfy dependency requirement of type {} for view type {}",
                            vClass.getSimpleName(), entry.getClass().getSimpleName());
                } else {
                    viewsToInject.add(abstractView);
                }
            });
            // Injected even when the list is empty, so every view with requirements receives an
            // InjectedViews object.
            entry.setRequiredViews(new AbstractView.InjectedViews(viewsToInject));
        });
        logger.debug(DebugTools.exit());
    }

    @Override
    protected void onActivate() {
        logger.debug(DebugTools.entry());
        logger.debug("onActivate {}", key);
        // Runs on both activation and deactivation; deactivating only empties the perspective, and
        // the next activation builds everything anew.
        clearView();
        if (isActive()) {
            ComponentContainer content = createLayout(configuration.getLayout());
            // For example, key a$b gives the style name perspective-ab.
            content.addStyleName(String.format("perspective-%s", key.replace("$", "")));
            content.setSizeFull();
            setPerspectiveContent(content);
            // Must follow the complete build, because a view may require one created later in the
            // tree; the clears that follow drop the views so that the next build starts empty.
            processDependencies();
            viewClasses.clear();
            viewsWithDependencies.clear();
        }
        logger.debug(DebugTools.exit());
    }

    public void setAppLayout(GenericPerspectiveProvider.AppLayout appLayout) {
        this.appLayout = appLayout;
    }

    public PerspectiveConfiguration getConfiguration() {
        return configuration;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getURLSubdirectory() {
        // For example, key a$b gives the URL subdirectory ab.
        return key.replace("$", "");
    }

    @Override
    public int compareTo(GenericPerspective o) {
        // A null argument and equal sorting orders both compare as 0.
        if (o != null) {
            return Integer.compare(getConfiguration().getSortingOrder(), o.getConfiguration().getSortingOrder());
        } else {
            return 0;
        }
    }

    /**
     * Comparison is only defined by using the key parameter.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GenericPerspective) {
            // Assumes a non-null key on this instance; two perspectives with the same key are
            // equal whatever their configuration.
            return getKey().equals(((GenericPerspective) obj).getKey());
        } else {
            return false;
        }
    }

}
