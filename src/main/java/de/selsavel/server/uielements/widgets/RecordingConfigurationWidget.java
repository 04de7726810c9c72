/*
 * A Vaadin widget that shows and edits the recording configuration (start time, cycle value and
 * cycle unit) stored as the MeasurementEventInterval attribute of the currently selected
 * characteristic asset. initGUI builds the form and binds its fields to a
 * RecordingConfigurationBean. redrawContent loads the stored attribute through an AttributeDAO,
 * binds it, and snapshots the initial field values. The value-change listeners keep the confirm
 * and dismiss buttons in step and clamp the cycle to at most 24 hours. Confirming writes the
 * attribute in a transaction and then restarts the data acquisition tool found two levels above
 * the characteristic in the asset tree. Times are stored as UTC offsets and shown in the client's
 * time zone.
 */
package de.selsavel.server.uielements.widgets;

import com.vaadin.data.Binder;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.server.Setter;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.ErrorLevel;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.DateTimeField;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.connect.tool.ToolProxyService;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.RecordingConfigurationEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.data.services.AssetService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.KpiToAssetAssignmentService;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.server.tools.Common;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.types.EventCycleUnit;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.vaadin.viritin.fields.IntegerField;

import security.Subjects;

import tools.DateTools;

/**
 * Lets the user edit the recording configuration (start time and cycle) of the currently selected characteristic.
 */
@Component("recordingConfigurationWidget")
@Scope("prototype")
public class RecordingConfigurationWidget extends AbstractView<RecordingConfigurationWidget.Configuration> {

    /**
     * Component id of the cycle period dropdown.
     */
    protected static final String ID_DROPDOWN_CYCLEPERIOD = "recordingConfiguration.form.cyclePeriod";
    /**
     * Component id of the start time field.
     */
    protected static final String ID_DATEFIELD_STARTTIME = "recordingConfiguration.form.datefield";
    /**
     * Component id of the cycle value field.
     */
    protected static final String ID_NUMBERFIELD_CYCLEVALUE = "recordingConfiguration.form.cyclevalue";

    /**
     * Used for the cycle field before a bean is bound, for beans of characteristics without a
     * stored attribute, and as the fallback snapshot when the field is empty.
     */
    protected static final int DEFAULT_CYCLE_VALUE = 1;

    /**
     * The first allowed unit, MINUTE.
     */
    protected static final EventCycleUnit DEFAULT_CYCLE_PERIOD = getAllowedEventCycleUnits().get(0);

    /**
     * Provides allowed {@link EventCycleUnit}s for this view.
     */
    public static List<EventCycleUnit> getAllowedEventCycleUnits() {
        // Only these two units are accepted: the bean constructor and setCyclePeriod turn any
        // other unit into null. Each call returns a new fixed-size list.
        return Arrays.asList(EventCycleUnit.MINUTE, EventCycleUnit.HOUR);
    }

    /**
     * Serial version.
     */
    private static final long serialVersionUID = 4397239097488326150L;

    /**
     * Logs each persisted recording configuration.
     */
    private static final Logger logger = LoggerFactory.getLogger(RecordingConfigurationWidget.class);

    /**
     * {@link Binder} which binds the form fields to the displayed {@link RecordingConfigurationBean}.
     */
    protected Binder<RecordingConfigurationBean> formBinder;

    /**
     * Holds the start time as a client-local time; the binder converts it to and from the bean's
     * UTC offset time.
     */
    protected DateTimeField datefieldStartTime;

    protected TextField textfieldKpi;

    protected IntegerField numberfieldCycleValue;

    protected Button confirmButton;

    protected Button dismissButton;

    /**
     * Cycle unit selector, limited to the allowed units.
     */
    protected ComboBox<EventCycleUnit> dropdownCyclePeriod;

    /**
     * Shows the bean's last update in client short date-time format, or "-" when there is none.
     */
    protected Label labelLastUpdate;

    protected FormLayout formLayout;

    /**
     * Shown in place of the form whenever the current asset is missing or is not a characteristic.
     */
    protected Label labelWrongAsset = new Label(text(
            "recordingConfiguration.label.error.asset"));

    /**
     * Snapshots of the field values taken by redrawContent; fieldValuesChanged compares the live
     * fields against them to decide whether dismiss is enabled.
     */
    protected LocalDateTime initialStartTime;

    protected int initialCycleValue;

    protected EventCycleUnit initialCyclePeriod;

    private Label labelPath;

    private Label labelInfoMessage;

    /**
     * Used by updateTool to walk up from the characteristic to its channel and tool.
     */
    @Autowired
    private AssetEntityTreeService treeService;

    /**
     * Resolves the asset path names shown in the path label.
     */
    @Autowired
    private AssetService assetService;

    public RecordingConfigurationWidget(AbstractPerspective parent, UserInteractionController diagController) {
        super(parent, diagController, "widget.caption.recconfig", AbstractUIElement.MaximizeButton.BORDERLESS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initGUI() {
        // The order matters. The binder is set up only after all fields exist. The listeners are
        // added after the binder. updatePermittedComponents and the first redraw come last,
        // because they read the buttons and the snapshots.
        super.initGUI();
        setSizeFull();

        formLayout = new FormLayout();
        formLayout.setSizeFull();
        formLayout.addStyleName("padding15");

        labelWrongAsset.addStyleName("padding15");

        labelPath = new Label();
        labelPath.setCaption(text("recordingConfiguration.form.label.assetPath"));
        labelPath.setWidth("100%");
        labelPath.setId("pathLabel");
        formLayout.addComponent(labelPath);

        textfieldKpi = new TextField(text("recordingConfiguration.form.label.kpiName"));
        textfieldKpi.setEnabled(false);
        textfieldKpi.setSizeFull();
        textfieldKpi.setReadOnly(true);
        formLayout.addComponent(textfieldKpi);

        datefieldStartTime = new DateTimeField(text("recordingConfiguration.form.label.startTime"));
        datefieldStartTime.setDateFormat(DateTools.getShortDateTimePattern());
        datefieldStartTime.setSizeFull();
        datefieldStartTime.setId(ID_DATEFIELD_STARTTIME);
        // The field interprets and displays its LocalDateTime in the client zone, so its
        // getZoneId() is the zone used for every "now" comparison in the listeners.
        datefieldStartTime.setZoneId((ZoneId.of(DateTools.getClientTimeZoneId())));
        formLayout.addComponent(datefieldStartTime);

        final HorizontalLayout cycleLayout = new HorizontalLayout();
        cycleLayout.setSizeFull();
        cycleLayout.setCaption(text("recordingConfiguration.form.label.cycle"));

        numberfieldCycleValue = new IntegerField();
        numberfieldCycleValue.setSizeFull();
        numberfieldCycleValue.setId(ID_NUMBERFIELD_CYCLEVALUE);
        numberfieldCycleValue.setValue(DEFAULT_CYCLE_VALUE);

        dropdownCyclePeriod = new ComboBox<>();
        dropdownCyclePeriod.setSizeFull();
        dropdownCyclePeriod.setId(ID_DROPDOWN_CYCLEPERIOD);

        dropdownCyclePeriod.setItems(getAllowedEventCycleUnits());
        // Captions come from the i18n key "recordingConfiguration.frequency." plus the enum name,
        // e.g. MINUTE gives recordingConfiguration.frequency.MINUTE.
        dropdownCyclePeriod.setItemCaptionGenerator((ItemCaptionGenerator<EventCycleUnit>) cycleUnit ->
                text(mapTimeUnitToI18Key(cycleUnit)));
        // With no empty selection and no text input, the user can only pick one of the two allowed
        // units.
        dropdownCyclePeriod.setEmptySelectionAllowed(false);
        dropdownCyclePeriod.setTextInputAllowed(false);
        dropdownCyclePeriod.setValue(DEFAULT_CYCLE_PERIOD);

        cycleLayout.addComponents(numberfieldCycleValue, dropdownCyclePeriod);
        formLayout.addComponent(cycleLayout);


        labelLastUpdate = new Label();
        labelLastUpdate.setCaption(text("recordingConfiguration.form.label.lastUpdate"));
        labelLastUpdate.setSizeFull();
        formLayout.addComponent(labelLastUpdate);

        labelInfoMessage = new Label(text("recordingConfiguration.form.error.allFieldsNecessary"));
        labelInfoMessage.setVisible(false);
        formLayout.addComponent(labelInfoMessage);

        formBinder = new Binder<>();
        // The getter converts the bean's UTC offset time into client-local time. The setter goes
        // the other way and passes through bean.setStartTime, which ignores null and keeps the old
        // value for times in the past.
        formBinder.forField(datefieldStartTime).bind((ValueProvider<RecordingConfigurationBean, LocalDateTime>) bean -> {
            if (bean.getStartTime() != null) {
                return getLocalDateTimeFromOffset(bean.getStartTime()); // convert to client zoneInfo
            } else {
                return null;
            }
        }, (Setter<RecordingConfigurationBean, LocalDateTime>) (bean, localDateTime) ->
                bean.setStartTime(getOffsetDateTime(localDateTime))); // convert to UTC

        // Three validators apply: a non-null check marked critical, a minimum of 1, and a total
        // duration of at most 24 hours. For example, 25 with HOUR is 25 h and fails, while 1440
        // with MINUTE is exactly 24 h and passes. When validation fails, the binder does not write
        // to the bean.
        formBinder.forField(numberfieldCycleValue)
                .withValidator(Objects::nonNull, text("recordingConfiguration.form.error.invalid"), ErrorLevel.CRITICAL)
                .withValidator(new IntegerRangeValidator(text("recordingConfiguration.form.error.invalid"), Integer.valueOf(1),
                        Integer.valueOf(Integer.MAX_VALUE)))
                .withValidator((SerializablePredicate<Integer>) value -> {
                    // The dropdown rejects empty selection, but this guard still keeps the check
                    // from failing while no unit is set.
                    if (dropdownCyclePeriod.getValue() == null) {
                        /*
                          no cycle period selected, so the duration can't be checked
                         */
                        return true;
                    }

                    ChronoUnit unit = dropdownCyclePeriod.getValue().getChronoUnit();
                    Duration duration = unit.getDuration().multipliedBy(value);
                    return duration.compareTo(Duration.ofHours(24)) <= 0;
                }, text("recordingConfiguration.form.error.invalid.range"))
                .bind(RecordingConfigurationBean::getCycleValue, RecordingConfigurationBean::setCycleValue);

        formBinder.forField(dropdownCyclePeriod).bind(RecordingConfigurationBean::getCyclePeriod, RecordingConfigurationBean::setCyclePeriod);
        // The setter throws if it is ever invoked. The field is disabled and read-only, so the
        // user cannot change the KPI name shown from the bean.
        formBinder.forField(textfieldKpi).bind(RecordingConfigurationBean::getKpiName, (Setter<RecordingConfigurationBean, String>)
                (recordingConfigurationBean, s) -> {
                    throw new IllegalStateException("Can't set kpi!");
                });

        // getBean() is null when no KPI assignment exists; confirmChanges then returns without
        // doing anything.
        confirmButton = new Button(text("selsavelEventGrid.buttons.ok.tooltip"), (Button.ClickListener) event ->
                confirmChanges(formBinder.getBean()));
        // Confirm requires non-empty and valid fields plus WRITE permission in the current
        // project.
        confirmButton.setEnabled(allFieldsFilled() && subjectCanEditSetting());

        dismissButton = new Button(text("selsavelEventGrid.buttons.dismiss.tooltip"), (Button.ClickListener) event -> dismissChanges());
        // Starts disabled; the listeners enable it once a field differs from the snapshots taken
        // in redrawContent.
        dismissButton.setEnabled(false);

        final HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.addComponents(confirmButton, dismissButton);

        formLayout.addComponent(buttonLayout);

        datefieldStartTime.addValueChangeListener((HasValue.ValueChangeListener<LocalDateTime>) this::valueChangeDateField);
        numberfieldCycleValue.addValueChangeListener((HasValue.ValueChangeListener<Integer>) this::valueChangeNumberfieldCycleValue);
        dropdownCyclePeriod.addValueChangeListener((HasValue.ValueChangeListener<EventCycleUnit>) this::valueChangeDropdown);

        // Reloads the form when the selected asset changes or the channel-to-measurement-location
        // mapping changes.
        addControllerListener(UserInteractionController.InteractionControlMessage.CurrentAssetChanged, this::redrawContent);
        addControllerListener(UserInteractionController.InteractionControlMessage.ChannelToMeasurementLocationMappingChanged, this::redrawContent);

        updatePermittedComponents();
        // redrawContent ignores its message argument, so null is passed for the initial draw.
        redrawContent(null);
    }

    /**
     * If the chosen time lies before now in the field's zone, the field is restored to the bean's
     * start time. Because setStartTime refuses past values, the bean still holds the last accepted
     * time. That restored value also becomes the new snapshot. If restoring throws
     * IllegalArgumentException, the field falls back to now. The range start is set to now only
     * for this comparison and cleared again afterwards.
     */
    protected void valueChangeDateField(HasValue.ValueChangeEvent<LocalDateTime> e) {
        confirmButton.setEnabled(allFieldsFilled() && subjectCanEditSetting());

        RecordingConfigurationBean bean = getBeanFromFormBinder();
        if (bean == null) {
            return;
        }

        datefieldStartTime.setRangeStart(LocalDateTime.now(datefieldStartTime.getZoneId()));
        if (datefieldStartTime.getValue() != null && datefieldStartTime.getValue().isBefore(datefieldStartTime.getRangeStart())) {
            try {
                datefieldStartTime.setValue(getLocalDateTimeFromOffset(bean.getStartTime()));
                initialStartTime = getLocalDateTimeFromOffset(bean.getStartTime());
            } catch (IllegalArgumentException ex) {
                datefieldStartTime.setValue(LocalDateTime.now(datefieldStartTime.getZoneId()));
                initialStartTime = LocalDateTime.now(datefieldStartTime.getZoneId());
            }
        }
        datefieldStartTime.setRangeStart(null);
        dismissButton.setEnabled(fieldValuesChanged() && subjectCanEditSetting());
    }

    /**
     * Returns null while no bean is bound, e.g. when the characteristic has no active KPI
     * assignment.
     */
    protected RecordingConfigurationBean getBeanFromFormBinder() {
        return formBinder.getBean();
    }

    /**
     * The listener first clamps the value to 24 hours of the selected unit. If the binder then
     * marks the field with an error (e.g. 0 fails the minimum of 1), it puts back the bean's last
     * accepted cycle value. Setting the value again fires this listener once more.
     */
    protected void valueChangeNumberfieldCycleValue(HasValue.ValueChangeEvent<Integer> e) {
        if (e != null) {
            verifyDuration(dropdownCyclePeriod.getValue(), e.getValue());
        }

        RecordingConfigurationBean bean = getBeanFromFormBinder();
        if (bean == null) {
            return;
        }

        if (numberfieldCycleValue.getComponentError() != null &&
                numberfieldCycleValue.getValue() != null) {
            numberfieldCycleValue.setValue(bean.getCycleValue());
        }
        confirmButton.setEnabled(allFieldsFilled() && subjectCanEditSetting());
        dismissButton.setEnabled(fieldValuesChanged() && subjectCanEditSetting());
    }

    /**
     * Changing the unit can push the current count past 24 hours. For example, 30 with MINUTE
     * switched to HOUR means 30 h, so verifyDuration lowers the count to 24.
     */
    protected void valueChangeDropdown(HasValue.ValueChangeEvent<EventCycleUnit> e) {
        if (e != null) {
            verifyDuration(e.getValue(), numberfieldCycleValue.getValue());
        }

        confirmButton.setEnabled(allFieldsFilled() && subjectCanEditSetting());
        dismissButton.setEnabled(fieldValuesChanged() && subjectCanEditSetting());
    }

    /**
     * Sets the count to the most whole units that fit into 24 hours: 24 for HOUR and 1440 for
     * MINUTE. It does nothing while either argument is null.
     */
    private void verifyDuration(EventCycleUnit cycleUnit, Integer cycleValue) {
        if (cycleValue != null && cycleUnit != null) {
            ChronoUnit unit = cycleUnit.getChronoUnit();
            Duration duration = unit.getDuration().multipliedBy(cycleValue);
            if (duration.compareTo(Duration.ofHours(24)) > 0) {
                numberfieldCycleValue.setValue((int) Duration.ofHours(24).dividedBy(unit.getDuration()));
            }
        }
    }

    /**
     * The cycle value is unboxed for the int comparison, and the enum units are compared by
     * identity. An empty date field or cycle field throws a NullPointerException here, which is
     * treated as "not changed".
     */
    protected boolean fieldValuesChanged() {
        try {
            return !datefieldStartTime.getValue().equals(initialStartTime) ||
                    numberfieldCycleValue.getValue() != initialCycleValue ||
                    dropdownCyclePeriod.getValue() != initialCyclePeriod;
        } catch (NullPointerException npe) {
            /*
              A field value is not set yet.
             */
            return false;
        }
    }

    /**
     * isValid runs the binder's validators, so a non-empty cycle above 24 hours still counts as
     * not filled and keeps confirm disabled.
     */
    protected boolean allFieldsFilled() {
        return !datefieldStartTime.isEmpty() && !numberfieldCycleValue.isEmpty() &&
                !dropdownCyclePeriod.isEmpty() && formBinder.isValid();
    }

    /**
     * Sets the start time to the given time plus one second if the given time lies less than 60 seconds before or less
     * than 10 seconds after the minute following the current field value.
     */
    protected void updateStartTime(LocalDateTime time) {
        // Worked example: with the field at 10:15:30, the reference point is 10:16:00. If "now" is
        // 10:15:55, the difference is -5 s, inside the window, so the field becomes 10:15:56. If
        // "now" is 10:16:20, the difference is 20 s and the field stays unchanged. The field must
        // hold a value, which the confirm button's enabled rule ensures.
        long timeDifference = ChronoUnit.SECONDS.between(datefieldStartTime.getValue()
                .truncatedTo(ChronoUnit.MINUTES)
                .plusMinutes(1), time);
        if (timeDifference < 10 && timeDifference > -60) {
            datefieldStartTime.setValue(time.plusSeconds(1));
        }

    }

    /**
     * Nothing is persisted if the start time lies in the past after the adjustment. Otherwise
     * lastUpdate is stamped with the current UTC time, and the attribute is written only when the
     * bean passes valuesForAllFieldsPresent and a current asset exists. Field changes made here go
     * through the binder into the bean before persistConfiguration reads it.
     */
    private void confirmChanges(RecordingConfigurationBean bean) {
        if (bean == null) {
            return;
        }

        updateStartTime(LocalDateTime.now(datefieldStartTime.getZoneId()));

        // A past start time is moved to one second from now and reported to the user, who has to
        // confirm again for it to be saved.
        if (datefieldStartTime.getValue().isBefore(LocalDateTime.now(datefieldStartTime.getZoneId()))) {
            datefieldStartTime.setValue(LocalDateTime.now(datefieldStartTime.getZoneId()).plusSeconds(1));
            Notify.info(
                    text("recordingConfiguration.form.error.invalid"),
                    text("recordingConfiguration.form.error.invalid.date")
            );
        } else {
            bean.setLastUpdate(OffsetDateTime.now(Common.UTC_ZONE));

            if (bean.valuesForAllFieldsPresent()) {
                getUserInteractionController().getCurrentAsset().ifPresent(asset -> persistConfiguration(asset, bean));

                uiAccess(() -> {
                    updateLastUpdateLabel(bean);
                    labelInfoMessage.setVisible(false);
                });

            } else {
                uiAccess(() -> labelInfoMessage.setVisible(true));
            }
        }
    }

    /**
     * Discards unsaved edits by reloading the stored configuration and resetting the snapshots.
     */
    private void dismissChanges() {
        redrawContent(null);

        Notify.info(text("recordingConfiguration.info.caption"),
                text("recordingConfiguration.info.dismissed"));
    }

    /**
     * The local time is interpreted in the client zone and then expressed as the same instant in
     * Common.UTC_ZONE. Per java.time rules, a time in a daylight-saving gap is moved forward, and
     * in an overlap the earlier offset is used.
     */
    protected OffsetDateTime getOffsetDateTime(LocalDateTime clientLocalDateTime) {
        if (clientLocalDateTime == null) {
            return null;
        }
        ZonedDateTime zdt = clientLocalDateTime.atZone(DateTools.getClientTimeZone());
        return zdt.toOffsetDateTime().atZoneSameInstant(Common.UTC_ZONE).toOffsetDateTime();

    }

    /**
     * The inverse of getOffsetDateTime: the same instant, shown as wall-clock time in the client
     * zone.
     */
    protected LocalDateTime getLocalDateTimeFromOffset(OffsetDateTime odt) {
        if (odt == null) {
            return null;
        }
        return odt.atZoneSameInstant(DateTools.getClientTimeZone()).toLocalDateTime();
    }

    /**
     * Without WRITE permission, all three editable fields become read-only and both buttons are
     * disabled.
     */
    protected void updatePermittedComponents() {
        datefieldStartTime.setReadOnly(!subjectCanEditSetting());
        numberfieldCycleValue.setReadOnly(!subjectCanEditSetting());
        dropdownCyclePeriod.setReadOnly(!subjectCanEditSetting());

        confirmButton.setEnabled(allFieldsFilled() && subjectCanEditSetting());
        dismissButton.setEnabled(fieldValuesChanged() && subjectCanEditSetting());
    }

    private String mapTimeUnitToI18Key(EventCycleUnit e) {
        if (e != null) {
            return "recordingConfiguration.frequency." + e.name();
        }
        throw new IllegalArgumentException();
    }


    /**
     * Queries and provides data in {@link RecordingConfigurationBean} format.
     */
    protected Optional<RecordingConfigurationBean> getPersistedDataAndMapToBean(AssetEntity asset) {
        try (AttributeDAO aDao = new AttributeDAO(getUserInteractionController().getCurrentProject().getRealm())) {
            KpiToAssetAssignmentService assignmentService = EntityServiceFactory.create(KpiToAssetAssignmentService.class, aDao);

            Optional<KpiToAssetAssignmentEntity> optAssignment = assignmentService
                    .getCurrentlyActiveVersionForAsset(asset, uiController.getCurrentProject().getProjectConfiguration());
            if (optAssignment.isEmpty()) {
                return Optional.empty();
            }
            Optional<RecordingConfigurationEntity> entityOpt = aDao.getAttributeValue(
                    asset, getUserInteractionController().getCurrentProject().getProjectConfiguration(),
                    Attributes.CoreAttribute.MeasurementEventInterval, RecordingConfigurationEntity.class);
            if (entityOpt.isPresent()) {
                RecordingConfigurationEntity entity = entityOpt.get();

                RecordingConfigurationBean result = new RecordingConfigurationBean(optAssignment.get().getKpi(),
                        entity.getStartTime(), entity.getLastUpdate(),
                        entity.getCycleValue(), entity.getCycleUnit());

                return Optional.of(result);
            } else {
                RecordingConfigurationBean emptyBean = new RecordingConfigurationBean(optAssignment.get().getKpi(),
                        OffsetDateTime.now(Common.UTC_ZONE), null,
                        DEFAULT_CYCLE_VALUE, DEFAULT_CYCLE_PERIOD);
                return Optional.of(emptyBean);
            }
        }
    }

    /**
     * Only characteristics get the form. For any other asset, or when no asset is selected,
     * labelWrongAsset is shown instead. The snapshots are taken after setBean so that they reflect
     * the loaded values, and dismiss is reset to disabled.
     */
    protected void redrawContent(UserInteractionController.InteractionControlMessage msg) {
        Optional<AssetEntity> optAsset = getUserInteractionController().getCurrentAsset();

        if (optAsset.isPresent() && optAsset.get().isA(EntityType.FixedEntityType.Characteristic)) {
            AssetEntity asset = optAsset.get();
            RecordingConfigurationBean beanToDisplay = getPersistedDataAndMapToBean(asset).orElse(null);

            uiAccess(() -> {
                if (beanToDisplay != null && beanToDisplay.getStartTime() != null) {
                    beanToDisplay.setStartTime(beanToDisplay.getStartTime());
                }
                formBinder.setBean(beanToDisplay);

                updatePathLabel(asset);
                updateLastUpdateLabel(beanToDisplay);

                setContent(formLayout);
                initialStartTime = datefieldStartTime.getValue();
                initialCycleValue = numberfieldCycleValue.getValue() != null ? numberfieldCycleValue.getValue() : DEFAULT_CYCLE_VALUE;
                initialCyclePeriod = dropdownCyclePeriod.getValue();

                confirmButton.setEnabled(allFieldsFilled() && subjectCanEditSetting());
                dismissButton.setEnabled(false);
            });
        } else {
            uiAccess(() -> setContent(labelWrongAsset));
        }
        // Runs outside uiAccess, after the UI update has been queued.
        updatePermittedComponents();
    }

    /**
     * Handles a bean whose unit was mapped to null. Empty selection is allowed only while the
     * selection is cleared, so the user still cannot choose it afterwards.
     */
    protected void setDropDownSelection(RecordingConfigurationBean bean) {
        if (bean.getCyclePeriod() == null) {
            dropdownCyclePeriod.setEmptySelectionAllowed(true);
            dropdownCyclePeriod.setSelectedItem(null);
            dropdownCyclePeriod.setEmptySelectionAllowed(false);
        }
    }

    private void updateLastUpdateLabel(RecordingConfigurationBean beanToDisplay) {
        if (beanToDisplay != null && beanToDisplay.getLastUpdate() != null) {
            labelLastUpdate.setValue(DateTools.formatClientShortDateTime(beanToDisplay.getLastUpdate().toZonedDateTime()));
        } else {
            labelLastUpdate.setValue("-");
        }

        updatePermittedComponents();
    }

    /**
     * The label uses HTML content mode, so each name is escaped before joining. For example,
     * ["Plant", "A<B"] becomes "Plant", the angle-right icon markup, then "A&lt;B".
     */
    protected void updatePathLabel(AssetEntity asset) {
        StringBuilder pathBuilder = new StringBuilder();
        List<String> assetPath = getAssetPath(asset);
        for (int i = 0; i < assetPath.size(); i++) {
            pathBuilder.append(escapeHtml(assetPath.get(i)));
            if (i != assetPath.size() - 1) {
                pathBuilder.append(VaadinIcons.ANGLE_RIGHT.getHtml());
            }
        }
        labelPath.setValue(pathBuilder.toString());
        labelPath.setContentMode(ContentMode.HTML);

        updatePermittedComponents();
    }

    /**
     * Escapes the five HTML-significant characters and turns null into an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    protected List<String> getAssetPath(AssetEntity asset) {
        return assetService.getFullAssetPathNames(EntityId.of(getUserInteractionController().getCurrentProject().getProjectConfiguration()),
                EntityId.of(asset));
    }

    /**
     * The characteristic check and non-null checks run before anything is written. The attribute
     * is written and committed inside the DAO's transaction before updateTool runs, so if the tool
     * lookup throws afterwards, the new configuration is already stored.
     */
    protected void persistConfiguration(AssetEntity asset, RecordingConfigurationBean bean) {
        Objects.requireNonNull(asset);
        Objects.requireNonNull(bean);

        if (!asset.isA(EntityType.FixedEntityType.Characteristic)) {
            throw new IllegalArgumentException("Asset must be a characteristic");
        }

        final ConfigurationSet cSet = getUserInteractionController().getCurrentProject().getProjectConfiguration();

        // Construct recording attribute
        RecordingConfigurationEntity recordingConfigurationEntity = new RecordingConfigurationEntity();
        recordingConfigurationEntity.setCycle(bean.getCycleValue(), bean.getCyclePeriod());
        // Normalises the start time to a UTC offset unless it already has one. A null start time
        // is excluded by confirmChanges through valuesForAllFieldsPresent.
        recordingConfigurationEntity.setStartTime(bean.getStartTime().getOffset().equals(ZoneOffset.UTC)
                ? bean.getStartTime() :
                bean.getStartTime().atZoneSameInstant(Common.UTC_ZONE).toOffsetDateTime());
        recordingConfigurationEntity.setLastUpdate(bean.getLastUpdate());
        // Every configuration saved from this form is marked as an active cycle.
        recordingConfigurationEntity.setCycleActive(true);

        // Persist new configuration
        try (AttributeDAO aDao = new AttributeDAO(getUserInteractionController()
                .getCurrentProject().getRealm())) {
            aDao.inTransaction(em ->
                    aDao.setAttributeValue(asset, cSet, Attributes.CoreAttribute.MeasurementEventInterval, recordingConfigurationEntity));
            Notify.info(text("recordingConfiguration.info.caption"),
                    text("recordingConfiguration.info.persistenceSuccess.description"));
            logger.info("persisting  recording configuration {}", recordingConfigurationEntity);
        }

        // update data acquisition tool
        updateTool(asset);
    }

    /**
     * Walks characteristic to channel to tool, and requires exactly one parent at each step and a
     * DataAcquisitionAssetEntity at the top. Any other tree shape throws IllegalStateException. It
     * then asks ToolProxyService to restart the tool with that id.
     */
    protected void updateTool(AssetEntity characteristic) {
        final EntityId<ConfigurationSet> configSetID = EntityId.of(uiController.getCurrentProject().getProjectConfiguration());

        final List<AssetEntity> channels = treeService
                .getParentAssets(configSetID, EntityId.of(characteristic))
                .collect(Collectors.toList());

        if (channels.size() != 1) {
            throw new IllegalStateException("characteristic has not exactly one parent");
        }

        final AssetEntity channel = channels.get(0);

        final List<AssetEntity> tools = treeService
                .getParentAssets(configSetID, EntityId.of(channel))
                .collect(Collectors.toList());

        if (tools.size() != 1) {
            throw new IllegalStateException("channel has not exactly one parent");
        }

        final AssetEntity tool = tools.get(0);

        if (!(tool instanceof DataAcquisitionAssetEntity)) {
            throw new IllegalStateException("parent of channel is not a data acquisition asset entity");
        }

        final DataAcquisitionAssetEntity toolAsset = (DataAcquisitionAssetEntity) tool;

        ToolProxyService.getInstance().forToolId(toolAsset.getTool().getToolId()).restartTool();
    }

    /**
     * Compares by instant against the current client-local time converted to UTC, so the offset of
     * the argument does not matter.
     */
    protected boolean timeIsInPast(OffsetDateTime time) {
        return time.isBefore(getOffsetDateTime(LocalDateTime.now(DateTools.getClientTimeZone())));
    }

    /**
     * Checks WRITE permission in the current project for the current subject; this is evaluated
     * afresh on every call.
     */
    protected boolean subjectCanEditSetting() {
        return PermissionChecker.check().forProject(uiController.getCurrentProject())
                .hasPermission(Subjects.getSubject(), PermissionType.WRITE);
    }

    protected String getHelpTooltip() {
        return Localizer.text("configuration.recordingConfig.infoPopup.text");
    }

    /**
     * A non-static inner class, because setStartTime and getKpiName use the widget's timeIsInPast
     * and text.
     */
    public class RecordingConfigurationBean {

        private final KpiEntity kpiEntity;
        private OffsetDateTime startTime;
        private OffsetDateTime lastUpdate;
        private int cycleValue;
        private EventCycleUnit cyclePeriod;

        public RecordingConfigurationBean(final KpiEntity kpiEntity, final OffsetDateTime startTime, final OffsetDateTime lastUpdate,
                                          final int cycleValue, final EventCycleUnit cyclePeriod) {
            this.kpiEntity = kpiEntity;
            this.startTime = startTime;
            this.lastUpdate = lastUpdate;
            this.cycleValue = cycleValue;
            // Any unit other than MINUTE or HOUR is stored as null. Start time and cycle value are
            // taken as given, so a stored start time in the past can still be loaded.
            if (getAllowedEventCycleUnits().contains(cyclePeriod)) {
                this.cyclePeriod = cyclePeriod;
            } else {
                this.cyclePeriod = null;
            }
        }

        public OffsetDateTime getStartTime() {
            return startTime;
        }

        /**
         * Null is ignored, and a time in the past leaves the current start time in place, so the
         * bean keeps the last accepted value.
         */
        public void setStartTime(OffsetDateTime startTime) {
            if (startTime == null) {
                return;
            }

            if (timeIsInPast(startTime)) {
                try {
                    this.startTime = getStartTime();
                } catch (IllegalArgumentException e) {
                    this.startTime = OffsetDateTime.now(Common.UTC_ZONE);
                }
            } else {
                this.startTime = startTime;
            }
        }

        public String getKpiName() {
            // Builds the key "kpi.<monitoring type name>.name" and localises it; it needs a
            // non-null KPI entity.
            return text(String.format("kpi.%s.name", kpiEntity.getMonitoringType().name()));
        }

        public int getCycleValue() {
            return cycleValue;
        }

        /**
         * Values below 1 throw and leave the field unchanged. When bound through the form, the
         * range validator stops such values before the setter is reached.
         */
        public void setCycleValue(final int cycle) {
            if (cycle < 1) {
                this.cycleValue = getCycleValue();
                throw new IllegalArgumentException("cycleValue can't be lower than 1!");
            }
            this.cycleValue = cycle;
        }

        public EventCycleUnit getCyclePeriod() {
            return cyclePeriod;
        }

        /**
         * Null or an unsupported unit clears the period, which makes valuesForAllFieldsPresent
         * return false.
         */
        public void setCyclePeriod(EventCycleUnit cyclePeriod) {
            if (!getAllowedEventCycleUnits().contains(cyclePeriod)) {
                this.cyclePeriod = null;
            } else {
                this.cyclePeriod = cyclePeriod;
            }

        }

        public OffsetDateTime getLastUpdate() {
            return lastUpdate;
        }

        public void setLastUpdate(final OffsetDateTime lastUpdate) {
            this.lastUpdate = lastUpdate;
        }


        @Override
        public String toString() {
            return "RecordingConfigurationBean{" +
                    "kpi=" + kpiEntity +
                    ", startTime=" + startTime +
                    ", lastUpdate=" + lastUpdate +
                    ", cycleValue=" + cycleValue +
                    ", cyclePeriod=" + cyclePeriod +
                    '}';
        }

        /**
         * True iff last update, start time, cycle period and KPI name are not null.
         */
        public boolean valuesForAllFieldsPresent() {
            return
                    getLastUpdate() != null &&
                            getStartTime() != null &&
                            getCyclePeriod() != null &&
                            getKpiName() != null;
        }
    }

    /**
     * An empty configuration type, used as the type argument for AbstractView.
     */
    public static final class Configuration implements ViewConfiguration {

    }

}
