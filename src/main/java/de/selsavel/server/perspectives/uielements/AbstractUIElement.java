package de.selsavel.server.perspectives.uielements;

import com.jain.addon.JNIComponentInit;
import com.vaadin.annotations.StyleSheet;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.PopupView;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.selsavel.server.AbstractSelsavelUI;
import de.selsavel.server.config.UiConfig;
import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.EnumUtil;
import de.selsavel.server.perspectives.uielements.types.UIElementMenuItem;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.tools.screenshot.Screenshot;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@StyleSheet("AbstractUIElement.css")
public abstract class AbstractUIElement extends VerticalLayout {

	private static final long serialVersionUID = 5425418640664724864L;
	private static final Logger logger = LoggerFactory.getLogger(AbstractUIElement.class);
	protected HorizontalLayout panelCaption;

	/**
	 * Describes if a maximize button is to be displayed.
	 */
	public enum MaximizeButton {

		/** No maximize button is desired. */
		NOT_SHOWN,
		/** A maximize button without a surrounding border is to be displayed */
		BORDERLESS,
		/** A maximize button with a border is to be displayed */
		BORDERED;
	}

	/** a flag to inhibit events initiated by this server */
	protected volatile boolean serverSideChange = false;
	/** flag telling whether the maximized window is currently showing */
	private boolean maxWindowShowing = false;
	/** the panel caption label */
	protected Label label;
	protected HorizontalLayout labelLayout;
	private MaximizeButton maximizable;
	/** button shown if maximize is desired */
	private Button buttonMaximize;
	/** window to be shown when maximized */
	private Window maxWindow = null;
	/** menu items that are shown if present */
	private List<UIElementMenuItem> elementMenuItems;
	/** the content of the panel */
	private AbsoluteLayout parentLayout;
	/** parent for maximized window */
	private AbsoluteLayout maxWindowParent;
	protected final Screenshot screenshot = new Screenshot();
	private AbstractComponent screenshotTarget;
	protected final Button screenshotButton = new Button();
	/** UI the element belongs to */
	private WeakReference<AbstractSelsavelUI> uiReference;

	public AbstractUIElement() {
		this(null, MaximizeButton.NOT_SHOWN, null);
	}

	public AbstractUIElement(String caption, MaximizeButton maximizable) {
		this(caption, maximizable, null);
	}

	/**
	 * Rejects a null caption together with a maximize button or menu items, because both live in
	 * the header row, which a null caption never builds. A null maximizable is treated as
	 * NOT_SHOWN before this check.
	 */
	public AbstractUIElement(String caption, MaximizeButton maximizable, List<UIElementMenuItem> elementMenuItems) {
		setId(caption);

		this.maximizable = maximizable;
		if (this.maximizable == null) {
			this.maximizable = MaximizeButton.NOT_SHOWN;
		}
		if (caption == null && (this.maximizable != MaximizeButton.NOT_SHOWN || elementMenuItems != null)) {
			throw new IllegalArgumentException("A headless Panel as denoted with 'caption==null' cannot have a maximize button or menu elements!");
		}
		this.elementMenuItems = elementMenuItems;

		// style as per card
		addStyleName("card");

		setMargin(false);
		setSpacing(false);

		// add panel caption
		if (caption != null && !caption.equals("none")) {
			panelCaption = new HorizontalLayout();
			panelCaption.setSpacing(false);
			panelCaption.addStyleName("v-panel-caption");
			panelCaption.setWidth("100%");
			panelCaption.setId("panelcaption");

			label = new Label(caption, ContentMode.HTML);
			label.setId("widgetcaption");
			if (UiConfig.get().useBoldWidgetLabels()) {
				label.addStyleName("bold");
			}
			labelLayout = new HorizontalLayout(label);
			labelLayout.setWidthFull();
			labelLayout.setMargin(false);
			labelLayout.setSpacing(true);

			panelCaption.addComponent(labelLayout);
			// Gives the label part of the free header space so the buttons added later stay at the
			// right end.
			panelCaption.setExpandRatio(labelLayout, 0.5f);
			addComponent(panelCaption);
		}

		parentLayout = new AbsoluteLayout();
		parentLayout.setId(getClass().getSimpleName() + "-parentlayout");
		parentLayout.setSizeFull();

		addComponent(parentLayout);
		// The content takes all height left below the header.
		setExpandRatio(parentLayout, 1f);
	}

	/**
	 * Called to check if the element is currently maximized
	 * 
	 * @return {@code true} if this element is currently maximized
	 */
	public boolean isMaximized() {
		return maxWindowShowing;
	}

	/**
	 * Builds the menu and header elements and calls the initGUI lifecycle method
	 */
	@JNIComponentInit
	public final void init() {
		// Stores the UI weakly so the element does not keep a closed UI alive. Falls back to
		// UI.getCurrent() when the element is not yet attached; the cast fails if that UI is not
		// an AbstractSelsavelUI.
		uiReference = new WeakReference<>((AbstractSelsavelUI) Optional.ofNullable(getUI()).orElse(UI.getCurrent()));

		MenuBar dropdown = new MenuBar();
		dropdown.addStyleName("borderless");
		MenuBar.MenuItem menuParent = dropdown.addItem("", VaadinIcons.MENU, null);
		menuParent.setStyleName("icon-only");

		if (elementMenuItems != null) {
			for (UIElementMenuItem mi : elementMenuItems) {
				if (mi.isSeparator()) {
					mi.setItem(menuParent.addSeparator());
					continue;
				}
				MenuBar.MenuItem miN = menuParent.addItem(mi.getLabel(), mi.getIcon(), mi.getCommand());
				mi.setItem(miN);
				if (mi.isCheckable()) {
					miN.setCheckable(true);
					miN.setChecked(mi.isChecked());
				}
			}
		}

		// Hidden by default; subclasses enable it through setScreenshotVisible.
		screenshotButton.setVisible(false);

		// call lifecycle method for children
		initGUI(menuParent);

		// empty UIElements do not have a header to show these elements
		if (panelCaption == null) {
			// Headless elements stop here; the screenshot button, menu, tooltip and maximize
			// window are never created for them.
			return;
		}
		panelCaption.addComponent(addScreenshotButton());

		// show dropdown menu if it is not empty
		if (menuParent.hasChildren()) {
			panelCaption.addComponent(dropdown);
		}

		// help tooltip
		if (getHelpTooltip() != null) {
			Label popupLabel = new Label();
			popupLabel.setWidthUndefined();
			popupLabel.setContentMode(ContentMode.HTML);
			popupLabel.setValue(getHelpTooltip());
			PopupView popup = new PopupView(null, new VerticalLayout(popupLabel));
			Button infoButton = new Button(VaadinIcons.INFO_CIRCLE_O);
			infoButton.addStyleNames("borderless", "icon-only");
			infoButton.addClickListener(event -> popup.setPopupVisible(true));
			panelCaption.addComponents(popup, infoButton);
		}

		// check if maximizable button is desired
		if (maximizable != MaximizeButton.NOT_SHOWN) {
			buttonMaximize = new Button(VaadinIcons.EXPAND);
			if (maximizable == MaximizeButton.BORDERLESS) {
				buttonMaximize.addStyleName("borderless");
			}
			buttonMaximize.addStyleName("tiny");
			buttonMaximize.setDescription("app.general.expand");
			buttonMaximize.setId("maxbutton");
			// Order matters: the window is shown before subclasses react in onMaximize, then the
			// button is removed so it cannot be clicked while maximized.
			buttonMaximize.addClickListener(l -> {
				maximize();
				onMaximize();
				panelCaption.removeComponent(buttonMaximize);
			});
			panelCaption.addComponent(buttonMaximize);

			// BEGIN: maximized window
			buildMaxWindow();
			// END: maximized window
		}

		// Only logs; init() still completes, but uiAccess and text lookups later find no UI.
		if (uiReference.get() == null) {
			logger.error("Current UI is null - should not happen at this point!");
		}
	}

	protected Component addScreenshotButton() {
		screenshotButton.setIcon(VaadinIcons.VIEWPORT);
		screenshotButton.setDescription("screenshot.description");
		screenshotButton.addStyleName("borderless");
		screenshotButton.addStyleName("tiny");
		screenshotButton.addClickListener(l -> screenshotToClipboard());
		return screenshotButton;
	}

	protected void screenshotToClipboard(AbstractComponent target) {
		setScreenshotTarget(target);
		screenshotToClipboard();
	}

	/**
	 * The Screenshot component must be attached to this layout before it can act on the client.
	 * Without a target set, the content layout is captured.
	 */
	protected void screenshotToClipboard() {
		addComponent(screenshot);
		screenshot.setTarget(getScreenshotTarget().getId());
		screenshot.screenshotToClipboard();
	}

	public void setScreenshotTarget(AbstractComponent target) {
		screenshotTarget = target;
	}

	private AbstractComponent getScreenshotTarget() {
		// Falls back to the content layout when no explicit target was set.
		return screenshotTarget != null ? screenshotTarget : parentLayout;
	}

	protected void setScreenshotVisible(Boolean enable) {
		// A null argument counts as false.
		screenshotButton.setVisible(enable != null && enable);
	}

	/**
	 * Called to allow the child element to perform all necessary actions while being
	 * maximized.
	 */
	protected void onMaximize() {}

	public MaximizeButton isMaximizable() {
		return maximizable;
	}

	/**
	 * Adds a custom element to the header row of this panel.
	 * 
	 * @param component
	 *            the component to be added
	 * @param position
	 *            the position of the component in the header
	 */
	public void addHeaderElement(Component component, int position) {
		panelCaption.addComponent(component, position);
	}

	/**
	 * Adds a custom element to the end of the header row of this panel.
	 * 
	 * @param component
	 *            the component to be added
	 */
	public void addHeaderElement(Component component) {
		panelCaption.addComponent(component);
	}

	/**
	 * Adds a custom element to the end of the header row of this panel.
	 * 
	 * @param component
	 *            the component to be added
	 * @param ratio
	 *            the ratio of free space for the component in the panel row
	 */
	public void addHeaderElement(Component component, float ratio) {
		panelCaption.addComponent(component);
		panelCaption.setExpandRatio(component, ratio);
	}

	/**
	 * Adds a custom element to the header row of this panel.
	 * 
	 * @param component
	 *            the component to be added
	 * @param position
	 *            the position of the component in the header
	 * @param ratio
	 *            the ratio of free space for the component in the panel row
	 */
	public void addHeaderElement(Component component, int position, float ratio) {
		panelCaption.addComponent(component, position);
		panelCaption.setExpandRatio(component, ratio);
	}

	/**
	 * Returns all {@link Component} from the panel heading.
	 * 
	 * @return the header component list
	 */
	public List<Component> getHeaderElements() {
		return StreamSupport.stream(panelCaption.spliterator(), false).collect(Collectors.toList());
	}

	/**
	 * Removes a custom element from the header row of this panel.
	 * 
	 * @param component
	 *            the component to be removed
	 */
	public void removeHeaderElement(Component component) {
		panelCaption.removeComponent(component);
	}

	public void setLabel(String content) {
		// Requires a header that is attached; a detached header is only logged and the label is
		// left unchanged. A headless element has no panelCaption and fails here.
		if (!panelCaption.isAttached()) {
			logger.warn("panelCaption not attached!");
			return;
		}
		Label title = new Label(content, ContentMode.HTML);
		if (UiConfig.get().useBoldWidgetLabels()) {
			title.addStyleName("bold");
		}

		// Swaps in a new Label instead of changing the value, and keeps the field pointing to the
		// label now shown so later replacements find it.
		labelLayout.replaceComponent(label, title);
		label = title;
	}

	public String getLabel() {
		return label.getValue();
	}

	/**
	 * Executes the given {@link Runnable} as enqueued by UI.access(Runnable) but
	 * <b>only if</b> the UI reference of this element is not {@code null}.
	 * 
	 * @param r
	 *            a not {@code null} runnable to execute
	 * @return true, if and only if the {@link Runnable} was enqueued, false otherwise
	 */
	protected boolean uiAccess(Runnable r) {
		Objects.requireNonNull(r);
		Optional<AbstractSelsavelUI> optUi = getOptUI();
		if (optUi.isPresent()) {
			optUi.get().access(r);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Retrieve the current {@link AbstractSelsavelUI} the element belongs to. This may
	 * return {@code null} if this element is currently not part of a {@link UI} component
	 * hierarchy.
	 * 
	 * @return the current associated {@link AbstractSelsavelUI} element or {@code null}
	 */
	public AbstractSelsavelUI getSelsavelUI() {
		return getOptUI().orElse(null);
	}

	/**
	 * Retrieve the current {@link AbstractSelsavelUI} the element belongs to.
	 * 
	 * @return an Optional object which might contain the associated
	 *         {@link AbstractSelsavelUI} element
	 */
	public Optional<AbstractSelsavelUI> getOptUI() {
		// uiReference is null until init() has run.
		if (uiReference == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(uiReference.get());
	}

	/**
	 * Shorthand for accessing the translation texts.
	 * 
	 * @param id
	 *            the id of the text to be rendered
	 * @param params
	 *            object parameter values to replace
	 * @return the rendered, localized text
	 */
	protected String text(String id, Object... params) {
		return Localizer.text(getSelsavelUI(), id, params);
	}

	protected String text(Enum<?> val, Object... params) {
		if (val == null) {
			// A null enum yields the "notavailable" text instead of failing in EnumUtil.
			return text("notavailable");
		}
		return text(EnumUtil.getId(val), params);
	}

	/**
	 * Initializes the whole GUI of the element. Called from {@link #init()}.
	 * 
	 * @param menuParent
	 *            the drop down menu to add menu items to
	 */
	protected void initGUI(MenuBar.MenuItem menuParent) {}

	/**
	 * Set the content of this panel, replacing any previous content.
	 * 
	 * @param parent
	 *            the content to be placed in the Panel
	 */
	protected final void setContent(Component parent) {
		parentLayout.removeAllComponents();
		// Anchors all four edges to 0px so the content fills the absolute layout.
		parentLayout.addComponent(parent, "left:0px;top:0px;right:0px;bottom:0px;");
	}

	/**
	 * Configures a minimum size for the content of the panel.
	 * 
	 * @param pxWidth
	 *            integer value representing the minimum width
	 * @param pxHeight
	 *            integer value representing the minimum height
	 */
	public final void setMinimumSize(int pxWidth, int pxHeight) {
		String className = "selsavel-dimensions-" + hashCode();
		String dimensionsCss = String.format(".%s { min-width: %dpx; min-height: %dpx }", className, pxWidth, pxHeight);
		// The slot wrapping the content scrolls when the panel is smaller than the minimum size.
		String scrollingCss = String.format(".v-slot-%s { overflow: auto; }", className);

		Page.Styles styles = Page.getCurrent().getStyles();
		styles.add(dimensionsCss);
		styles.add(scrollingCss);

		parentLayout.addStyleName(className);
	}

	/**
	 * Moves the caption and the content into the maximized window and shows it. Executed
	 * after the maximize button of the card has been clicked.
	 */
	private synchronized void maximize() {
		if (!maxWindowShowing) {
			// Adding the caption and content to the window layout moves them out of this card,
			// since a component has one parent. The 30px and 60px top offsets leave room for the
			// window title and then the caption row.
			maxWindowParent.addComponent(panelCaption, "left:5px;top:30px;right:5px;bottom:5px;");
			maxWindowParent.addComponent(parentLayout, "left:5px;top:60px;right:5px;bottom:5px;");
			UI.getCurrent().addWindow(maxWindow);
			maxWindowShowing = true;
		}
	}

	private void buildMaxWindow() {
		maxWindowParent = new AbsoluteLayout();
		maxWindow = new Window(getCaption());
		maxWindow.setId("maxwindow");
		maxWindow.setContent(maxWindowParent);
		maxWindow.setWidth(80, Sizeable.Unit.PERCENTAGE);
		maxWindow.setHeight(80, Sizeable.Unit.PERCENTAGE);
		maxWindow.setDraggable(true);
		maxWindow.setModal(true);
		maxWindow.center();

		maxWindow.addCloseListener(new Window.CloseListener() {
			private static final long serialVersionUID = -3071352670824986346L;

			@Override
			public void windowClose(Window.CloseEvent e) {
				// Re-adding in this order restores the caption above the content. The expand ratio
				// is set again because it was lost when parentLayout left this layout.
				addComponent(panelCaption);
				addComponent(parentLayout);
				setExpandRatio(parentLayout, 1f);
				onDemaximize();
				maxWindowShowing = false;
				// The maximize button was removed from the header on click; it is put back only
				// here, after the window closes.
				panelCaption.addComponent(buttonMaximize);
			}
		});
	}

	public HorizontalLayout getLabelLayout() {
		return labelLayout;
	}

	/** called after the window is closed and this panel is demaximized */
	protected void onDemaximize() {}

	protected String getHelpTooltip() {
		return null;
	}
}
