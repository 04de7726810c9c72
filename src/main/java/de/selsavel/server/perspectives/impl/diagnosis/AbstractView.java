package de.selsavel.server.perspectives.impl.diagnosis;

import com.vaadin.ui.Component;
import com.vaadin.ui.Label;

import de.selsavel.server.AbstractSelsavelUI;
import de.selsavel.server.KpiViewFactory;
import de.selsavel.server.UiTranslator;
import de.selsavel.server.logic.kpi.view.KpiView;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.server.uielements.dialogs.AbstractPerspectiveComponent;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage;
import de.selsavel.server.userinteraction.UserInteractionListener;
import de.selsavel.tools.DebugTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.SubjectDependentCallable;
import security.Subjects;

/**
 * A view. Views cannot set size informations and are assumed to be plugged in
 * panels or arranged by similar components
 *
 */
public abstract class AbstractView<C extends ViewConfiguration> extends AbstractPerspectiveComponent {

	public static class InjectedViews {

		List<AbstractView<?>> viewsToInject;

		public InjectedViews(List<AbstractView<?>> viewsToInject) {
			this.viewsToInject = viewsToInject;
		}

		@SuppressWarnings("unchecked")
		public <T extends AbstractView<?>> Optional<T> getAView(Class<T> forClass) {
			// Returns any matching view, not necessarily the first, when several views are
			// assignable to forClass.
			return (Optional<T>) viewsToInject.stream().filter(v -> forClass.isAssignableFrom(v.getClass()))
					.findAny();
		}

	}

	private static final long serialVersionUID = -4013143198292073741L;

	private static final Logger logger = LoggerFactory.getLogger(AbstractView.class);

	protected KpiView kpiView;

	protected final UserInteractionController uiController;
	private Component busyIndicator;

	private AtomicInteger callCounter = new AtomicInteger();

	private AtomicBoolean busyIndicatorShown = new AtomicBoolean(false);

	protected final UiTranslator translator;

	protected C configuration;

	public AbstractView(AbstractPerspective parent, UserInteractionController diagController) {
		super(parent);
		this.uiController = diagController;
		this.translator = new UiTranslator();
		// Errors from the factory are only logged here, so kpiView may remain null. The other
		// constructor lets the exception propagate.
		try {
			kpiView = KpiViewFactory.create(uiController);
		} catch (Exception ex) {
			logger.error("error init Abstractview", ex);
		}
	}

	public AbstractView(AbstractPerspective parent, UserInteractionController diagController, String title,
			AbstractUIElement.MaximizeButton btn) {
		super(parent, title, btn);
		this.uiController = diagController;
		this.translator = new UiTranslator();
		this.kpiView = KpiViewFactory.create(uiController);
	}


	public UserInteractionController getUserInteractionController() {
		return uiController;
	}

	class ListenerRegistration<T> {
		private final Class<T> payloadClass;
		final UUID uuid;
		final UserInteractionListener listener;
		final InteractionControlMessage messageType;

		public ListenerRegistration(Class<T> payloadClass, UUID uuid, UserInteractionListener listener,
				InteractionControlMessage messageType) {
			this.uuid = uuid;
			this.listener = listener;
			this.messageType = messageType;
			this.payloadClass = payloadClass;
		}

		public ListenerRegistration(final UUID uuid, final Consumer<InteractionControlMessage> consumer,
				final InteractionControlMessage messageType) {
			this.uuid = uuid;
			// The consumer always receives the registered message type, not the type of the
			// incoming message.
			this.listener = message -> consumer.accept(messageType);
			this.messageType = messageType;
			this.payloadClass = null;
		}

	}

	final List<ListenerRegistration<?>> controlListeners = new LinkedList<ListenerRegistration<?>>();
	final List<ListenerRegistration<?>> detachedListeners = new LinkedList<ListenerRegistration<?>>();

	/**
	 * Adds UI Only listeners, i.e. the global listeners are ignored.
	 *
	 * @param msg
	 *          message type to listen for
	 * @param consumer
	 *          consumer to inform if the message occurs
	 */
	protected void addUiControllerListener(InteractionControlMessage msg,
			Consumer<InteractionControlMessage> consumer) {
		// Wraps the consumer so that each message is rendered through renderUIC, which means it
		// goes through the UI lock and the busy-indicator counting.
		final UserInteractionListener callback = (m) -> renderUIC(consumer, m.getMessageType());
		this.controlListeners.add(new ListenerRegistration<>(null, getUserInteractionController().addExtendedListener(msg, callback), callback, msg));
	}

	/**
	 * Allow all listeners to be added. Be aware that global and session listeners
	 * are named "global" and "ui" everywhere else.
	 *
	 * @param msg
	 *         the messagetype to listen to
	 * @param consumer
	 *          consumer to inform if the message occurs
	 */
	protected void addControllerListener(InteractionControlMessage msg, Consumer<InteractionControlMessage> consumer) {
		// The wrapping listener built here is what gets stored. On re-attach that listener is
		// registered again through addExtendedListener.
		controlListeners.add(new ListenerRegistration<>(this.getUserInteractionController().addListener(msg, consumer), consumer, msg));

	}

	/**
	 * Allow all listeners to be added. Be aware that global and session listeners
	 * are named "global" and "ui" everywhere else.
	 *
	 * @param msg
	 *          message type to listen for
	 * @param consumer
	 *          listener to inform if the message occurs
	 */
	protected <T> void addExtendedControllerListener(Class<T> payloadCloass, InteractionControlMessage msg,
			UserInteractionListener consumer) {
		this.controlListeners
				.add(new ListenerRegistration<T>(payloadCloass, this.getUserInteractionController().addExtendedListener(msg, consumer), consumer, msg));
	}

	/**
	 * Adds global listeners.
	 *
	 * @param msg
	 *          message types to listen for
	 * @param consumer
	 *          consumer to inform if one of the messages occurs
	 */
	protected void addControllerListener(Consumer<InteractionControlMessage> consumer,
			InteractionControlMessage... msg) {
		for (InteractionControlMessage icm : msg) {
			addControllerListener(icm, consumer);
		}
	}

	/**
	 * Adds UI only listeners
	 *
	 * @param msg
	 *          message types to listen for
	 * @param consumer
	 *          consumer to inform if one of the messages occurs
	 */
	protected void addUiControllerListener(Consumer<InteractionControlMessage> consumer,
			InteractionControlMessage... msg) {
		for (InteractionControlMessage icm : msg) {
			addUiControllerListener(icm, consumer);
		}
	}

	protected void renderUIC(Consumer<InteractionControlMessage> consumer, InteractionControlMessage msg) {
		AbstractSelsavelUI ui = getSelsavelUI();

		// Messages that arrive while the UI is detached are dropped, not queued. They do not touch
		// the counter or the indicator.
		if (ui == null || !ui.isAttached()) {
			logger.debug("ui detached. trashed msg {}", msg);
			return; // trash message
		}

		// The counter counts renderings queued through access that have not finished yet. The
		// indicator is only hidden when the last one completes, so overlapping messages keep it
		// visible.
		callCounter.incrementAndGet(); // increment counter

		// getAndSet makes only the first caller of a busy phase show the indicator. It is shown
		// synchronously so it is visible before the queued rendering runs.
		if (busyIndicator != null && !busyIndicatorShown.getAndSet(true)) {
			ui.accessSynchronously(() -> busyIndicator.setVisible(true));
			logger.debug("busyIndicator shown");
		}

		ui.access(() -> {
			try {
				consumer.accept(msg);
			} catch (Exception ex) {
				logger.error("Exception thrown while rendering widget!", ex);
			}
			// The counter is decremented even when the consumer throws, because the exception is
			// caught above. Otherwise the indicator would stay visible for good.
			callCounter.decrementAndGet();
			if (busyIndicator != null && busyIndicatorShown.get() && callCounter.get() == 0) {
				busyIndicatorShown.getAndSet(false);
				busyIndicator.setVisible(false);
				logger.debug("busyIndicator removed");
			}
		});
	}

	private void render(Supplier<Collection<CompletableFuture<Void>>>... suppliers) {
		scheduleLongRunningOpsInt(suppliers);
	}

	protected void render(Runnable function) {
		render(renderTask(function));
	}

	/**
	 * Synchronized with setBusyIndicator and detach, so busyIndicator does not change while an
	 * update is being scheduled.
	 */
	private synchronized void scheduleLongRunningOpsInt(Supplier<Collection<CompletableFuture<Void>>>... suppliers) {
		logger.debug("GUI Update started");

		AbstractSelsavelUI ui = getSelsavelUI();
		if (ui == null) {
			logger.warn("no selsavel ui set!?");
			return; // no ui is set
		}
		if (ui.isAttached() && busyIndicator != null) {
			logger.debug("Busy icon set");
			ui.access(() -> {
				busyIndicator.setVisible(true);
			});
		}

		List<CompletableFuture<?>> cfs = new ArrayList<>();

		for (Supplier<Collection<CompletableFuture<Void>>> supplier : suppliers) {
			// Null suppliers in the varargs are skipped.
			if (supplier != null) {
				cfs.addAll(supplier.get());
			}
		}
		// The indicator is hidden once all supplied futures are done. With no suppliers the array
		// is empty and allOf completes at once.
		CompletableFuture.allOf(cfs.stream().toArray(CompletableFuture[]::new)).thenRun(() -> {
			if (ui.isAttached() && busyIndicator != null) {
				ui.access(() -> {
					busyIndicator.setVisible(false);
					logger.debug("Busy icon removed");
				});
			}
			logger.debug("GUI Update finished");
		});
	}

	private Supplier<Collection<CompletableFuture<Void>>> renderTask(Runnable function) {
		return () -> guiAccess(function);
	}

	private Supplier<Collection<CompletableFuture<Void>>> renderTask(
			Consumer<InteractionControlMessage> function, InteractionControlMessage msg) {
		return () -> guiAccess(function, msg);
	}

	/**
	 * Sets the busy indicator component for the chart rendering.
	 *
	 * @param busyIndicator
	 *          the busy indicator
	 */
	protected synchronized void setBusyIndicator(Component busyIndicator) {
		// Hides the old indicator before it is replaced with null, so it does not stay visible
		// with nothing left to hide it.
		if (busyIndicator == null && this.busyIndicator != null) {
			this.busyIndicator.setVisible(false);
		}
		this.busyIndicator = busyIndicator;
	}

	/**
	 * Adds a default busy indicator to the view.
	 */
	protected synchronized void addDefaultBusyIndicator() {
		final Label diagramsBusyIcon = new Label();
		diagramsBusyIcon.setId("diagramsbusyicon");
		diagramsBusyIcon.setStyleName("spinner");
		// Starts hidden; rendering shows it on demand.
		diagramsBusyIcon.setVisible(false);

		getLabelLayout().addComponent(diagramsBusyIcon);
		this.busyIndicator = diagramsBusyIcon;
	}

	private Collection<CompletableFuture<Void>> guiAccess(Consumer<InteractionControlMessage> function,
			InteractionControlMessage msg) {
		logger.debug(DebugTools.entry() + "\n\t" + function);
		CompletableFuture<Void> future = new CompletableFuture<>();

		AbstractSelsavelUI ui = this.getSelsavelUI();

		// Runs on the controller's executor under the caller's subject, so permission checks
		// inside the task see the same user. The future also completes when the function throws
		// or the UI is detached, so the allOf in scheduleLongRunningOpsInt always fires.
		SubjectDependentCallable r = new SubjectDependentCallable(Subjects.getSubject(), () -> {
			try {
				if (ui.isAttached()) {
					ui.access(() -> {
						try {
							function.accept(msg);
						} finally {
							future.complete(null);
						}
					});
				} else {
					future.complete(null);
				}
			} catch (Exception ex) {
				// This only catches exceptions from scheduling.
				future.completeExceptionally(ex);
			}
			return true;
		});
		uiController.getExecutorService().submit(r);
		logger.debug(DebugTools.exit() + "\n\t" + function);
		return Collections.singletonList(future);
	}

	private Collection<CompletableFuture<Void>> guiAccess(Runnable function) {
		logger.debug(DebugTools.entry() + "\n\t" + function);
		CompletableFuture<Void> future = new CompletableFuture<>();

		AbstractSelsavelUI ui = this.getSelsavelUI();

		// Same pattern as the consumer variant. The subject is captured on the calling thread
		// before the task is handed to the executor.
		SubjectDependentCallable r = new SubjectDependentCallable(Subjects.getSubject(), () -> {
			try {
				if (ui.isAttached()) {
					ui.access(() -> {
						try {
							function.run();
						} finally {
							future.complete(null);
						}
					});
				} else {
					future.complete(null);
				}
			} catch (Exception ex) {
				future.completeExceptionally(ex);
			}
			return true;
		});
		uiController.getExecutorService().submit(r);
		logger.debug(DebugTools.exit() + "\n\t" + function);
		return Collections.singletonList(future);
	}

	/**
	 * Returns null by default. Subclasses that take a configuration override it.
	 */
	public Class<C> getConfigurationClass() {
		return null;
	}

	public void configure(C config) {
		this.configuration = config;
	}

	public void setRequiredViews(InjectedViews viewsToInject) {
	}

	public Collection<Class<? extends AbstractView<?>>> getRequiredViews() {
		return Collections.emptyList();
	}

	@Override
	public synchronized void detach() {
		// Listeners are moved, not dropped: each is unregistered from the controller by UUID and
		// kept so that attach can register it again.
		this.detachedListeners.clear();
		this.controlListeners.forEach(entry -> {
			this.uiController.removeListener(entry.uuid);
			this.detachedListeners.add(entry);
		});
		this.controlListeners.clear();
		super.detach();
	}

	@Override
	public synchronized void attach() {
		// Replaying saved listeners while listeners are still registered would add duplicates, so
		// that case requires that detach ran first.
		if (!this.controlListeners.isEmpty() && !this.detachedListeners.isEmpty()) {
			throw new UnsupportedOperationException();
		}
		// Replays every listener saved by detach through the extended path, so each gets a new
		// UUID from the controller. Registrations made through addControllerListener come back as
		// extended listeners too, wrapping the stored listener.
		this.detachedListeners.forEach(registered -> addExtendedControllerListener(registered));
		super.attach();
	}

	private <T> void addExtendedControllerListener(ListenerRegistration<T> registered) {
		addExtendedControllerListener(registered.payloadClass, registered.messageType, registered.listener);
	}

	public C getConfiguration() {
		return configuration;
	}
	
	/**
	 * Helper to determine whether the current user has write permissions for the
	 * current project.
	 * 
	 * @return <code>true</code> if user has write permissions, <code>false</code>
	 *         otherwise
	 */
	protected boolean userHasWritePermission() {
		return PermissionChecker.check().forProject(this.uiController.getCurrentProject())
				.hasPermission(Subjects.getSubject(), PermissionType.WRITE);
	}
}
