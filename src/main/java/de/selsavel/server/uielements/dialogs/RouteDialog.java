/*
 * Modal form for adding a new inspection route or editing an existing one: name, description, an
 * optional maintenance cycle (start, interval, unit) and read-only creation details. The
 * constructor builds every widget at once, and show attaches the window. Field listeners re-run
 * canSave, which checks that the name is unique and that a start is set when the cycle is on.
 * Saving either creates the route through the RouteController, or changes the entity and its
 * maintenance event inside a RouteDAO transaction. Both paths reload the caller's grid, close the
 * window and select the route. Whether optEditRoute is present decides which mode applies.
 */
package de.selsavel.server.uielements.dialogs;

import com.vaadin.data.HasValue;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.datefield.DateTimeResolution;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateTimeField;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.RouteDAO;
import de.selsavel.server.data.mass.jpa.entities.EventEntity;
import de.selsavel.server.data.mass.jpa.entities.RouteEntity;
import de.selsavel.server.data.types.RouteController;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.types.EventCycleUnit;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.DateTools;

public class RouteDialog extends AbstractPerspectiveComponent {

    private static final Logger logger = LoggerFactory.getLogger(RouteDialog.class);

    private static final long serialVersionUID = -8969114341346481559L;
    /**
     * Grid supplied by the caller; after a successful save it is reloaded, sorted and has the
     * route selected.
     */
    private Grid<RouteEntity> routeListGrid;

    private final RouteController routeController;

    private Window routeDialog;

    private TextField routeID;

    private TextArea routeDesc;

    private VerticalLayout routeCycleLayout;

    private Label routeCycleStartLabel;

    private DateTimeField routeCycleStartField;

    private Label routeCycleIntervalLabel;

    private TextField routeCycleIntervalField;

    private NativeSelect<EventCycleUnit> routeCycleUnit;

    private CheckBox routeCycleCheckbox;

    private TextField routeCreationDate;

    private TextField routeCreator;

    private TextField routeProject;

    private VerticalLayout routeBasicInfoLayout;

    private VerticalLayout routeCreationInfoLayout;

    private VerticalLayout fieldLayout;

    private Button saveButton;

    private Button cancelButton;

    private HorizontalLayout buttonLayout;

    /**
     * Present means edit mode. After an edit it is replaced by the merged entity.
     */
    private Optional<RouteEntity> optEditRoute;

    /**
     * Everything is built here, but the window only appears after show().
     */
    public RouteDialog(AbstractPerspective parent, UserInteractionController uiController, Optional<RouteEntity> optRoute, Grid<RouteEntity> grid) {

        super(parent);
        this.routeListGrid = grid;
        this.optEditRoute = optRoute;
        routeController = new RouteController(uiController, parent.getSelsavelUI());

        initGUI();

    }

    /**
     * GUI Initialisations
     */

    protected void initGUI() {

        routeDialog = new Window();
        routeDialog.setId("routedialogwindow");
        routeDialog.setWidth(300, Sizeable.Unit.PIXELS);
        routeDialog.setModal(true);

        initInputFields();
        initButtons();

        // configure the route cycle controls
        updateCycleControlStates(optEditRoute.map(routeController::isRouteCycleActive).orElse(false));

        VerticalLayout layout = new VerticalLayout(fieldLayout, buttonLayout);

        layout.setComponentAlignment(fieldLayout, Alignment.MIDDLE_CENTER);
        layout.setComponentAlignment(buttonLayout, Alignment.BOTTOM_RIGHT);

        // In edit mode the stored values are loaded into the fields. Setting them fires the value
        // listeners, and the save listener is bound to the edit path.
        if (!optEditRoute.isPresent()) {
            routeDialog.setCaption(parent.title("routelist.add.window.caption"));
            saveButton.setCaption(text("routelist.add.window.save"));
            saveButton.addClickListener(event -> saveAdd());
        } else {
            loadRouteInfos();
            routeDialog.setCaption(parent.title("routelist.edit.window.caption"));
            saveButton.setCaption(text("routelist.edit.window.save"));
            saveButton.addClickListener(event -> saveEdit());
        }

        // Overrides whatever the listeners computed while loading. Edit mode starts enabled; add
        // mode starts disabled until a typed name passes canSave.
        saveButton.setEnabled(isEdit());

        routeDialog.setContent(layout);

    }

    private void initInputFields() {

        routeBasicInfoLayout = createRouteBasicInfoLayout();
        routeCycleLayout = createRouteCycleLayout();
        routeCreationInfoLayout = createRouteCreationInfoLayout();

        fieldLayout = new VerticalLayout(routeBasicInfoLayout, routeCycleLayout, routeCreationInfoLayout);
        fieldLayout.setMargin(false);

    }

    private VerticalLayout createRouteBasicInfoLayout() {

        // id field
        routeID = new TextField(text("routedialog.window.id"));
        routeID.setId("routeidtextfield");
        routeID.setWidth(100, Sizeable.Unit.PERCENTAGE);
        routeID.setPlaceholder(text("routedialog.window.id.placeholder"));
        // The placeholder is cleared on first focus and is not restored afterwards.
        routeID.addFocusListener(l -> routeID.setPlaceholder(null));
        routeID.setRequiredIndicatorVisible(true);
        // Every change to the name re-evaluates uniqueness and enables or disables save.
        routeID.addValueChangeListener(this::updateSaveButtonState);

        // description field
        routeDesc = new TextArea(text("routedialog.window.desc"));
        routeDesc.setId("routedesctextarea");
        routeDesc.setSizeFull();
        routeDesc.setPlaceholder(text("routedialog.window.desc.placeholder"));
        routeDesc.addFocusListener(l -> routeDesc.setPlaceholder(null));
        routeDesc.setWordWrap(true);
        routeDesc.setRows(5);

        VerticalLayout layout = new VerticalLayout(routeID, routeDesc);

        layout.setMargin(false);

        return layout;

    }

    private boolean isEdit() {

        return optEditRoute.isPresent();

    }

    /**
     * Example: in add mode, typing the name of an existing route disables save. In edit mode, the
     * name may match only the edited route itself; a name owned by another route disables save.
     */
    private final boolean canSave() {
        final String newId = routeID.getValue();
        // Looked up by the typed name, even when it is empty; an empty name fails anyway through
        // the next check.
        final Optional<RouteEntity> existing = routeController.getRouteByName(newId);

        boolean enabled = !routeID.isEmpty();

        if (existing.isPresent()) {
            // new ids must not collide with existing routes
            if (!optEditRoute.isPresent()) {
                enabled = false;
            } else {
                // keeping the route's own id is acceptable
                enabled &= optEditRoute.get().getId() == existing.get().getId();
            }
        }

        // a cycle requires a start time
        if (routeCycleCheckbox.getValue()) {
            // Only the start is required for an active cycle. An empty or non-numeric interval
            // does not block saving here.
            enabled &= getCycleStartValue() != null;
        }

        return enabled;
    }

    /**
     * The event is ignored, so this can also be called with null, as updateCycleControlStates
     * does.
     */
    private void updateSaveButtonState(final HasValue.ValueChangeEvent<?> vce) {

        saveButton.setEnabled(canSave());

    }

    /**
     * All cycle controls start disabled; updateCycleControlStates enables them when the cycle is
     * active.
     */
    private VerticalLayout createRouteCycleLayout() {

        // cycle start label and datetime field
        routeCycleStartLabel = new Label(text("routedialog.window.cycle.start"));
        routeCycleStartLabel.setStyleName("no-margin");
        routeCycleStartLabel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        routeCycleStartLabel.setEnabled(false);

        routeCycleStartField = new DateTimeField();
        routeCycleStartField.setId("routecyclestartdatetimefield");
        routeCycleStartField.setWidth(155, Sizeable.Unit.PIXELS);
        routeCycleStartField.setResolution(DateTimeResolution.MINUTE);
        routeCycleStartField.setDateFormat(DateTools.getShortDateTimePattern());
        routeCycleStartField.setTextFieldEnabled(true);
        routeCycleStartField.setEnabled(false);
        // A start change re-checks save, because an active cycle without a start cannot be saved.
        routeCycleStartField.addValueChangeListener(this::updateSaveButtonState);

        // cycle interval label, interval textfield and event cycle unit nativeselect

        // interval label
        routeCycleIntervalLabel = new Label(text("routedialog.window.cycle.interval"));
        routeCycleIntervalLabel.setStyleName("no-margin");
        routeCycleIntervalLabel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        routeCycleIntervalLabel.setEnabled(false);

        // interval input
        routeCycleIntervalField = new TextField();
        routeCycleIntervalField.setId("routecycleintervaltextfield");
        routeCycleIntervalField.setWidth(28, Sizeable.Unit.PIXELS);
        // Re-runs the control states so the unit selector follows the interval value while the
        // checkbox stays as it is.
        routeCycleIntervalField.addValueChangeListener(vcl -> {
            updateCycleControlStates(routeCycleCheckbox.getValue());
        });

        // interval unit selection
        routeCycleUnit = new NativeSelect<EventCycleUnit>() {

            private static final long serialVersionUID = 8142112454545947370L;

            @Override
            public void setEnabled(boolean enabled) {

                super.setEnabled(enabled);
                setReadOnly(!enabled);

                if (enabled) {
                    removeStyleName("transparency");
                } else {
                    addStyleName("transparency");
                }

            }

        };

        routeCycleUnit.setId("routecycleunitselect");
        routeCycleUnit.setWidth(80, Sizeable.Unit.PIXELS);
        routeCycleUnit.setHeight(30, Sizeable.Unit.PIXELS);
        // Offers every unit with no empty choice and HOUR as the default, so a value is always
        // selected.
        routeCycleUnit.setItems(EventCycleUnit.values());
        routeCycleUnit.setItemCaptionGenerator(
                unit -> text(unit.getKey()));
        routeCycleUnit.setEmptySelectionAllowed(false);
        routeCycleUnit.setValue(EventCycleUnit.HOUR);
        routeCycleUnit.setEnabled(false);

        // cycle checkbox
        routeCycleCheckbox = new CheckBox(text("routedialog.window.cycle.checkbox"));
        routeCycleCheckbox.setId("routecyclecheckbox");
        // Only clicks by the user toggle the controls. Programmatic setValue calls, such as those
        // in loadRouteInfos, are skipped, because initGUI already sets the states from the stored
        // route.
        routeCycleCheckbox.addValueChangeListener(l -> {

            if (!l.isUserOriginated()) {
                return;
            }

            updateCycleControlStates(l.getValue());

        });

        // create the layouts for the cycle
        HorizontalLayout cycleStart = new HorizontalLayout(routeCycleStartLabel, routeCycleStartField);

        cycleStart.setMargin(false);
        cycleStart.setWidth("100%");
        // The start field gets twice the width share of its label.
        cycleStart.setExpandRatio(routeCycleStartLabel, 1);
        cycleStart.setExpandRatio(routeCycleStartField, 2);
        cycleStart.setComponentAlignment(routeCycleStartLabel, Alignment.MIDDLE_LEFT);
        cycleStart.setComponentAlignment(routeCycleStartField, Alignment.MIDDLE_RIGHT);

        HorizontalLayout intervalData = new HorizontalLayout(routeCycleIntervalField, routeCycleUnit);

        intervalData.setComponentAlignment(routeCycleIntervalField, Alignment.MIDDLE_RIGHT);
        intervalData.setComponentAlignment(routeCycleUnit, Alignment.MIDDLE_RIGHT);

        HorizontalLayout cycleInterval = new HorizontalLayout(routeCycleIntervalLabel, intervalData);

        cycleInterval.setMargin(false);
        cycleInterval.setWidth("100%");
        cycleInterval.setExpandRatio(routeCycleIntervalLabel, 1);
        cycleInterval.setExpandRatio(intervalData, 1);
        cycleInterval.setComponentAlignment(routeCycleIntervalLabel, Alignment.MIDDLE_LEFT);
        cycleInterval.setComponentAlignment(intervalData, Alignment.MIDDLE_RIGHT);

        // group the cycle start and interval settings
        VerticalLayout intervalLayout = new VerticalLayout(cycleStart, cycleInterval);

        intervalLayout.setMargin(false);

        VerticalLayout routeCycle = new VerticalLayout(routeCycleCheckbox, intervalLayout);

        routeCycle.setMargin(false);

        return routeCycle;

    }

    /**
     * Example: cycle on with interval "3" enables the unit selector; an interval of "", "abc" or
     * "-2" leaves it disabled. With the cycle off, every control is disabled. The save state is
     * always re-evaluated at the end.
     */
    private void updateCycleControlStates(boolean cycleActivated) {

        logger.debug("Route cycle: {}", cycleActivated ? "activated" : "deactivated");

        routeCycleStartLabel.setEnabled(cycleActivated);
        routeCycleStartField.setEnabled(cycleActivated);
        routeCycleIntervalLabel.setEnabled(cycleActivated);
        routeCycleIntervalField.setEnabled(cycleActivated);
        routeCycleUnit.setEnabled(cycleActivated && !routeCycleIntervalField.isEmpty() && getCycleIntervalValue() > 0);

        updateSaveButtonState(null);

    }

    /**
     * These fields only display creation data; they are disabled and filled in edit mode only.
     */
    private VerticalLayout createRouteCreationInfoLayout() {

        // creation date field
        routeCreationDate = new TextField(text("routedialog.window.creationdate"));
        routeCreationDate.setId("routecreationdatetextfield");
        routeCreationDate.setWidth(100, Sizeable.Unit.PERCENTAGE);
        routeCreationDate.setPlaceholder(text("routedialog.window.creationdate.placeholder"));
        routeCreationDate.addFocusListener(l -> routeCreationDate.setPlaceholder(null));
        routeCreationDate.setEnabled(false);

        // creator field
        routeCreator = new TextField(text("routedialog.window.creator"));
        routeCreator.setId("routecreatortextfield");
        routeCreator.setWidth(100, Sizeable.Unit.PERCENTAGE);
        routeCreator.setPlaceholder(text("routedialog.window.creator.placeholder"));
        routeCreator.addFocusListener(l -> routeCreator.setPlaceholder(null));
        routeCreator.setEnabled(false);

        // project field
        routeProject = new TextField(text("routedialog.window.project"));
        routeProject.setId("routeprojecttextfield");
        routeProject.setWidth(100, Sizeable.Unit.PERCENTAGE);
        routeProject.setPlaceholder(text("routedialog.window.project.placeholder"));
        routeProject.addFocusListener(l -> routeProject.setPlaceholder(null));
        routeProject.setEnabled(false);

        VerticalLayout layout = new VerticalLayout(routeCreationDate, routeCreator, routeProject);

        layout.setMargin(false);

        return layout;

    }

    /**
     * The save button's caption and click handler are added later in initGUI, depending on the
     * mode.
     */
    private void initButtons() {

        // save button
        saveButton = new Button();
        saveButton.addStyleName("primary");
        saveButton.setId("saveroutebutton");

        // cancel button
        cancelButton = new Button();
        cancelButton.setId("cancelbutton");
        cancelButton.setCaption(text("routedialog.window.cancel"));
        // Cancel closes the window without touching the route.
        cancelButton.addClickListener(l -> {
            logger.debug("cancel!");
            routeDialog.close();
        });

        // button layout
        buttonLayout = new HorizontalLayout(cancelButton, saveButton);
        buttonLayout.setMargin(false);

    }

    /**
     * Requires edit mode, since get() throws on an empty optional. The cycle fields are filled
     * only when an active maintenance event exists; otherwise they keep their defaults (no start,
     * empty interval, HOUR).
     */
    private final void loadRouteInfos() {

        final RouteEntity currentRoute = optEditRoute.get();

        routeID.setValue(currentRoute.getName());
        routeDesc.setValue(currentRoute.getDescription());

        final EventEntity maintenance = routeController.getMaintenanceEvent(currentRoute).orElse(null);
        final boolean cycleActivated = maintenance != null && maintenance.isCycleActive();

        routeCycleCheckbox.setValue(cycleActivated);

        if (cycleActivated) {
            // The stored start is converted to the client's local time for display in the field.
            final LocalDateTime ldt = DateTools.offsetDateTimeToClientLocalDateTime(maintenance.getStartTime());
            routeCycleStartField.setValue(ldt);
            routeCycleIntervalField.setValue(String.valueOf(maintenance.getCycleValue()));
            routeCycleUnit.setValue(maintenance.getCycleUnit());
        }

        routeCreationDate.setValue(DateTools.formatClientShortDateTime(currentRoute.getCreationDateTime()));
        routeCreator.setValue(currentRoute.getCreator().getScreenName());
        routeProject.setValue(currentRoute.getProject().getName());

    }

    /**
     * Adds the prepared window to the parent's UI and returns it to the caller.
     */
    public Window show() {

        parent.getSelsavelUI().addWindow(routeDialog);

        return routeDialog;

    }

    /**
     * Parses the interval text. Examples: "12" gives 12, while "", "1.5" or "abc" give 0. "-3"
     * parses as -3, which callers treat as not positive.
     */
    public int getCycleIntervalValue() {

        try {
            return Integer.parseInt(routeCycleIntervalField.getValue());
        } catch (NumberFormatException e) {
            return 0;
        }

    }

    /**
     * Must only run in add mode. Here only the name is checked for emptiness; uniqueness is
     * enforced through the enabled state of the save button. With the cycle on, the route is
     * created with its start converted to a UTC offset, the parsed interval and the chosen unit.
     */
    private Optional<RouteEntity> saveAdd() {

        if (optEditRoute.isPresent())
            throw new IllegalStateException();

        logger.debug("Adding a new inspection route.");

        if (!checkInputValues()) {
            return Optional.empty();
        }

        final Optional<RouteEntity> newRoute;

        if (routeCycleCheckbox.getValue()) {
            newRoute = routeController.createRoute(routeID.getValue(), routeDesc.getValue(), getCycleStart(),
                    getCycleIntervalValue(), routeCycleUnit.getValue());
        } else {
            newRoute = routeController.createRoute(routeID.getValue(), routeDesc.getValue());
        }
        // The grid refresh, close and selection happen only when the controller returned a route;
        // otherwise the window stays open.
        newRoute.ifPresent(this::finishRouteOperations);

        return newRoute;

    }

    /**
     * Converts the start from the client's local time to an offset date-time in UTC.
     */
    private OffsetDateTime getCycleStart() {

        final LocalDateTime cycleStartTime = routeCycleStartField.getValue();

        // cyclestart
        return DateTools.utcOffsetFromClientTime(routeCycleStartField.getValue());

    }

    /**
     * Programmatic save that applies canSave first; the button handlers call saveAdd or saveEdit
     * directly. Returns the merged route after an edit, the new route after an add, and empty when
     * the input is rejected.
     */
    public Optional<RouteEntity> save() {

        if (!canSave())
            return Optional.empty();

        if (isEdit()) {
            return saveEdit() ? optEditRoute : Optional.empty();
        } else {
            return saveAdd();
        }
    }

    /**
     * Must only run in edit mode. It returns false only when the name is empty; otherwise the
     * update is handed to the DAO for the route's realm, and it returns true.
     */
    private boolean saveEdit() {
        final RouteEntity route = optEditRoute.orElseThrow(IllegalStateException::new);

        logger.debug("Editing current inspection route.");

        if (!checkInputValues()) {
            return false;
        }

        // All entity changes, the maintenance event update and the merge run inside one
        // transaction of the route's realm.
        DAOs.consumeWith(RouteDAO.class, route.getProject().getRealm(), dao -> {

            dao.inTransaction(em -> {

                route.setName(routeID.getValue());
                route.setDescription(routeDesc.getValue());

                // update route cycle
                if (routeCycleCheckbox.getValue()) {
                    // create or update the route cycle
                    EventEntity maintenance = dao.setRouteMaintenanceEvent(route,
                            DateTools.utcOffsetFromClientTime(routeCycleStartField.getValue()));

                    // The event returned for the new start receives the interval and unit and is
                    // marked active.
                    maintenance.setCycle(getCycleIntervalValue(), routeCycleUnit.getValue());
                    maintenance.setCycleActive(true);

                } else {

                    // remove the route's maintenance event
                    new AttributeDAO(dao.getRealm(), dao.getEm()).removeAttributeValues(route,
                            route.getProject().getProjectConfiguration(),
                            Attributes.CoreAttribute.MaintenanceEvent);

                }

                // The merged instance replaces the edited route, so later saves and the grid
                // selection use it.
                optEditRoute = Optional.ofNullable(em.merge(route));

                finishRouteOperations(optEditRoute.get());

            });

        });

        return true;

    }

    /**
     * Reloads all routes into the grid, sorts by the "ID" column, closes the window, then selects
     * the route both in the controller and in the grid. The log says "added" whenever optEditRoute
     * is still empty.
     */
    private void finishRouteOperations(final RouteEntity route) {

        routeListGrid.setItems(routeController.listRoutes());
        routeListGrid.sort("ID", SortDirection.ASCENDING);

        logger.debug("Successfully {} route: {} ", optEditRoute.isPresent() ? "edited" : "added", routeID.getValue());

        // close the dialog
        routeDialog.close();

        // select the route
        routeController.selectRoute(Optional.of(route));
        routeListGrid.select(route);

    }

    /**
     * Only checks that the name is not empty and shows an error notification if it is.
     */
    private boolean checkInputValues() {

        if (routeID.getValue().isEmpty()) {
            Notification.show("Route-ID is a required field!", Notification.Type.ERROR_MESSAGE);
            return false;
        }

        return true;

    }

    public final CheckBox getRouteCycleCheckbox() {
        return routeCycleCheckbox;
    }

    /**
     * Sets the cycle start from a zoned time converted to client local time; the change also
     * re-evaluates save.
     */
    public void setClientTime(ZonedDateTime clientTime) {

        routeCycleStartField.setValue(DateTools.toClientLocalTime(clientTime));

    }

    public TextField getRouteCycleIntervalField() {
        return routeCycleIntervalField;
    }

    public NativeSelect<EventCycleUnit> getRouteCycleUnit() {
        return routeCycleUnit;
    }

    /**
     * Null while no start is chosen, which canSave treats as missing when the cycle is on.
     */
    public LocalDateTime getCycleStartValue() {
        return routeCycleStartField.getValue();
    }

    /**
     * Rejects null; setting the name triggers the same uniqueness check as typing it.
     */
    public void setRouteName(String name) {
        Objects.requireNonNull(name);
        routeID.setValue(name);
    }

    /**
     * Reflects the button state most recently set by canSave or by initGUI.
     */
    public boolean isSaveEnabled() {
        return saveButton.isEnabled();
    }

}
