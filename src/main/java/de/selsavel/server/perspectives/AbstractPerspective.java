/*
 * Absolute-layout base for navigable perspectives. It captures the current Vaadin UI weakly at
 * construction, registers on the event bus while attached, and passes only SelsavelServerMessage
 * objects on to subclasses. init builds the GUI through initGUI once, and activate calls
 * onActivate only when the active flag changes. The text and title helpers resolve i18n ids for
 * the component's locale.
 */
package de.selsavel.server.perspectives;

import com.jain.addon.JNIComponentInit;
import com.jain.addon.resource.I18NProvider;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.navigator.View;
import com.vaadin.server.Resource;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.UI;

import de.selsavel.server.AbstractSelsavelUI;
import de.selsavel.server.ResFolderI18NResourceProvider;
import de.selsavel.server.eventbus.BusProvider;
import de.selsavel.server.eventbus.BusReceiver;
import de.selsavel.server.eventbus.SelsavelServerMessage;
import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.EnumUtil;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPerspective extends AbsoluteLayout implements View, Perspective, BusReceiver {

    private static final long serialVersionUID = -8742597227512143907L;

    /**
     * Pixel gap on every side: setContent turns it into top:2px;left:2px;bottom:2px;right:2px, so
     * the content fills the layout minus the margin.
     */
    private static final int MARGIN = 2;

    protected I18NProvider i18nprovider = ResFolderI18NResourceProvider.instance();

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    // eindeutige ID für die Komponente in der UI
    protected final String componentID;

    protected boolean isActive = false;

    /**
     * Null until the first init call; any non-null value marks the perspective as initialized.
     */
    private Object lock = null;

    /**
     * Weak, so this component does not keep the UI from being collected; once it is collected,
     * getSelsavelUI returns null.
     */
    private final WeakReference<AbstractSelsavelUI> uiReference;

    private UUID busId;

    public AbstractPerspective() {
        componentID = UUID.randomUUID().toString();
        // UI.getCurrent() is only set on threads serving a UI, so construction elsewhere stores
        // null; a current UI that is not an AbstractSelsavelUI throws ClassCastException.
        uiReference = new WeakReference<>((AbstractSelsavelUI) UI.getCurrent());
    }

    public void setContent(final ComponentContainer content) {
        // Clears earlier content so that the layout holds only the new container.
        removeAllComponents();
        addComponent(content, "top:" + MARGIN + "px;left:" + MARGIN + "px;bottom:" + MARGIN + "px;right:" + MARGIN
                + "px");
    }

    @Override
    public Resource getIcon() {
        return VaadinIcons.CARET_RIGHT;
    }

    @Override
    public void attach() {
        super.attach();
        // Kept so that detach can unregister; it stays null if the component was never attached.
        busId = BusProvider.get().register(this);
    }

    @Override
    public void detach() {
        super.detach();
        if (busId != null) {
            BusProvider.get().unregister(busId);
        }
    }

    @JNIComponentInit
    public synchronized final void init() {
        // synchronized together with the lock check means a second call only logs a warning
        // instead of building the GUI twice.
        if (lock == null) {
            if (uiReference.get() == null) {
                logger.error("Current UI is null - should not happen at this point!");
            }
            setSizeFull();
            initGUI();
        } else {
            logger.warn("The perspective was already initialized!");
        }
        lock = new Object();
    }

    /**
     * Initializes the perspective itself. Called only once, from {@link #init()}.
     */
    public abstract void initGUI();

    /**
     * Non-SelsavelServerMessage objects are ignored, and exceptions from the typed handler are
     * logged so they never propagate into the bus.
     */
    public final void messageReceived(Object message) {
        if (message instanceof SelsavelServerMessage) {
            try {
                messageReceived((SelsavelServerMessage) message);
            } catch (Exception ex) {
                logger.error("exception receiving message", ex);
            }
        }
    }

    @Override
    public void messageReceived(SelsavelServerMessage message) {
	}

    @Override
    public void activate(boolean active) {
        // Repeating the current state does nothing, so onActivate runs only on a real change and
        // can already read the new value through isActive.
        if (isActive == active) {
            return;
        }
        isActive = active;
        onActivate();
    }

    protected void onActivate() {

    }

    public String getComponentID() {
        return componentID;
    }

    public String getPermission() {
        // For example, a subclass named GenericPerspective yields perspective:GenericPerspective.
        return "perspective:" + getClass().getSimpleName();
    }

    public String text(String id, final Object... params) {
        return i18nprovider.getText(getLocale(), id, params);
    }

    public String text(Enum<?> val, final Object... params) {
        return text(EnumUtil.getId(val), params);
    }

    public String title(String id, final Object... params) {
        return i18nprovider.getTitle(getLocale(), id, params);
    }

    public boolean isActive() {
        return isActive;
    }

    public AbstractSelsavelUI getSelsavelUI() {
        if (uiReference.get() == null) {
            return null;
        }
        return uiReference.get();
    }
}
