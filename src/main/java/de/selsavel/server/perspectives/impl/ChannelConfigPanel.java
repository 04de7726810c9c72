/*
 * Builds a form for one channel's metadata: name, description, bearing choice, rotational speed,
 * sensor property, and parameters that depend on the property. Choosing a property rebuilds
 * paramsLayout and stores in preSaveRun an action that writes the chosen parameter into chMeta, or
 * for timestamps hands the unit to the timestampUnitConsumer. Bearings are listed and added
 * through ComponentConfigDao in the project's realm, so that part works only with the long
 * constructor. The add-bearing dialog persists a new BearingConfigEntity and reloads the bearing
 * list. allowTimestamp and afterSave are meant to be called before initGUI, which reads the
 * timestamp hooks when a property is chosen.
 */
package de.selsavel.server.perspectives.impl;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ValueChangeMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.mass.jpa.dao.ComponentConfigDao;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.BearingConfigEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.BearingType;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.uielements.dialogs.AbstractPerspectiveComponent;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.PropertyValue;
import de.selsavel.type.VibrationScale;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.viritin.layouts.MHorizontalLayout;
import org.vaadin.viritin.layouts.MVerticalLayout;

public class ChannelConfigPanel extends AbstractPerspectiveComponent{

	private static final long serialVersionUID = 2945462328756846291L;
	/**
	 * Metadata that preSaveRun actions change in place.
	 */
	private final SignalMetaData chMeta;
	/**
	 * Action tied to the selected property; it is null for properties without parameters and is
	 * reset by clearParams.
	 */
	private Runnable preSaveRun;
	/**
	 * When true and the metadata already has a property, the selector is read-only and no change
	 * listener is added.
	 */
	private final boolean fixed;
	private Runnable afterSave = null;

	private Consumer<PropertyUnit> timestampUnitConsumer;
	private Supplier<PropertyUnit> timestampUnitSource;


	private CustomerProject project;
	private SignalMetaDataEntity smde;
	/**
	 * Holds only the controls for the current property and is emptied on each property change.
	 */
	private MVerticalLayout paramsLayout;

	final private static Logger logger = LoggerFactory.getLogger(ChannelConfigPanel.class);

	/**
	 * project and smde are only set by this constructor; with the short one, bearings are neither
	 * looked up nor added.
	 */
	public ChannelConfigPanel(AbstractPerspective parent, SignalMetaData smd, boolean fixedProperty, CustomerProject project, SignalMetaDataEntity smde) {
		super(parent);
		chMeta = smd;
		this.fixed = fixedProperty;
		this.project = project;
		this.smde = smde;
	}

	public ChannelConfigPanel(AbstractPerspective parent, SignalMetaData smd, boolean fixedProperty) {
		super(parent);
		chMeta = smd;
		this.fixed = fixedProperty;
	}


	public void afterSave(Runnable r){
		afterSave = r;
	}

	@Override
	public void initGUI() {


		final Button btnSaveChannel = new Button("upload.configure.channel.button.save");
		btnSaveChannel.setId("button.savechannel");
		final ComboBox<PropertyValue> cbProperty = new ComboBox<>("upload.configurechannel.property");
		cbProperty.setId("combo.channelproperty");
		cbProperty.setWidth(100, Sizeable.Unit.PERCENTAGE);
		cbProperty.setTextInputAllowed(false);
		cbProperty.setEmptySelectionAllowed(false);
		cbProperty.setItems(PropertyValue.values());
		if(timestampUnitConsumer==null)
			cbProperty.getDataProvider().refreshItem(PropertyValue.Timestamp);

		final TextField tfChannelName = new TextField("upload.configurechannel.name");
		tfChannelName.setWidth(100, Sizeable.Unit.PERCENTAGE);
		String channelName = chMeta.getChannelName();
		// Fallback name from the channel number, e.g. channel 3 becomes "CH #3".
		if(channelName == null)
			channelName = "CH #" + chMeta.getChannelNumber();
		tfChannelName.setValue(channelName);
		final TextArea taChannelDescr = new TextArea("upload.configurechannel.description");
		taChannelDescr.setWidth(100, Sizeable.Unit.PERCENTAGE);
		if(chMeta.getChannelDescription() != null){
			taChannelDescr.setValue(chMeta.getChannelDescription());
		}

		final ComboBox<BearingConfigEntity> comboBearings = new ComboBox<>("dialog.configurerecording.bearingchoice");
		comboBearings.setId("combo.bearings");
		comboBearings.setEmptySelectionAllowed(true);
		comboBearings.setNewItemProvider(null);
		comboBearings.setTextInputAllowed(false);

		if(project != null) udpateBearings(comboBearings);

		TextField rpm = new TextField("upload.configurechannel.rpm");
		rpm.setId("configurechannel.rpm");
		rpm.setWidth(10, Sizeable.Unit.PERCENTAGE);
		// Up to five characters, e.g. "15000"; the placeholder is only a hint, not a default
		// value.
		rpm.setMaxLength(5);
		rpm.setPlaceholder("1500");
		// BLUR mode fires the listener when focus leaves, not on every keystroke.
		rpm.setValueChangeMode(ValueChangeMode.BLUR);
		rpm.addValueChangeListener(event -> {
			String value = event.getValue();
			rpm.setValue(value);
			logger.info("Rotational speed set to: " + value);
		});

		final Button addBearingButton = new Button("upload.configure.channel.button.addbearing");
		addBearingButton.setId("button.addbearing");
		// Bearings are stored in the project's realm, so they can only be added with a project.
		addBearingButton.setEnabled(project != null);
		addBearingButton.addClickListener(event -> {
			Window window = new Window("Neues Lager hinzufügen");
			MVerticalLayout content = new MVerticalLayout();
			
			content.setSizeUndefined();
			FormLayout bearingForm = new FormLayout();
			final TextField manu = new TextField("Hersteller");
			manu.setRequiredIndicatorVisible(true);
			bearingForm.addComponent(manu);
			
			final ComboBox<String> type = new ComboBox<>("Typ");
			type.setRequiredIndicatorVisible(true);
			type.setNewItemProvider(null);
			type.setEmptySelectionAllowed(false);
			type.setItems("Rillenkugellager");
			bearingForm.addComponent(type);
			
			final TextField id = new TextField("Lagerbezeichnung");
			id.setRequiredIndicatorVisible(true);
			bearingForm.addComponent(id);
			
			final TextField pcd = new TextField("Teilkreisdurchmesser");
			pcd.setRequiredIndicatorVisible(true);
			bearingForm.addComponent(pcd);
			
			final TextField red = new TextField("Wälzkörperdurchmesser");
			red.setRequiredIndicatorVisible(true);
			bearingForm.addComponent(red);
			
			final TextField angle = new TextField("Druckwinkel");
			angle.setRequiredIndicatorVisible(true);
			bearingForm.addComponent(angle);
			
			final TextField count = new TextField("Wälzkörperanzahl");
			count.setRequiredIndicatorVisible(true);
			bearingForm.addComponent(count);

			Button saveBearingButton = new Button("Lager speichern", clickEvent -> {
				BearingType bearing = null;
				// Only this label maps to a BearingType; any other value leaves bearing null.
				if(type.getValue().equals("Rillenkugellager"))
					bearing = BearingType.GrooveBallBearing;
				// The key joins type, manufacturer and designation, e.g. manufacturer M and
				// designation 6205 give bearing + "; M; 6205".
				String newKey = bearing + "; " + manu.getValue() + "; " + id.getValue();
				// Double.valueOf and Integer.valueOf throw NumberFormatException on non-numeric
				// text, which stops the handler before anything is persisted.
				BearingConfigEntity conf = new BearingConfigEntity(newKey, manu.getValue(), bearing, id.getValue(), Double.valueOf(pcd.getValue()), Double.valueOf(red.getValue()), Double.valueOf(angle.getValue()), Integer.valueOf(count.getValue()));
				logger.info("New bearing: " + manu.getValue() + " - " + id.getValue() + " added.");
				// Persists in a transaction against the project's realm, then reloads the combo so
				// the new bearing appears.
				DAOs.with(ComponentConfigDao.class, project.getRealm(), dao -> dao.inTransaction(em -> em.persist(conf)));
				udpateBearings(comboBearings);
				window.close();
			});
			bearingForm.addComponent(saveBearingButton);
			content.addComponent(bearingForm);
			
			window.setContent(content);
			window.center();
			getUI().addWindow(window);
		});
		MHorizontalLayout bearings = new MHorizontalLayout(comboBearings, addBearingButton).withSpacing(true).withMargin(false);
		// Bottom alignment lines the button up with the combo field rather than its caption.
		bearings.setComponentAlignment(addBearingButton, Alignment.BOTTOM_LEFT);
		
		paramsLayout = new MVerticalLayout().withFullWidth();
		preSaveRun = null;

		// The listener is needed whenever the property can change: either none is known yet, or
		// the panel is not fixed.
		if(chMeta.getSensorProperty() == null || !fixed){
			cbProperty.addValueChangeListener(event -> {
				// Clearing first removes controls and the preSaveRun action left by the earlier
				// choice.
				clearParams();

				// Re-enabled because the Timestamp branch disables name and description.
				tfChannelName.setEnabled(true);
				taChannelDescr.setEnabled(true);
				switch (cbProperty.getValue()) {
				case Timestamp: {
					final ComboBox<PropertyUnit> cbUnit = new ComboBox<>();
					cbUnit.setId("combo.timestamp");
					cbUnit.setTextInputAllowed(false);
					cbUnit.setEmptySelectionAllowed(false);
					cbUnit.setItems(PropertyDimension.Time.getAvailableUnits());

					PropertyUnit su = null;
					if(timestampUnitSource != null)
						su = timestampUnitSource.get();

					// Falls back to seconds when no source is set or the source returns null.
					if(su == null)
						su = PropertyUnit.Second;
					cbUnit.setValue(su);
					paramsLayout.add(cbUnit);

					tfChannelName.setEnabled(false);
					taChannelDescr.setEnabled(false);

					// The timestamp consumer comes from allowTimestamp, which must have been
					// called before this action runs.
					preSaveRun = () -> timestampUnitConsumer.accept(cbUnit.getValue());
				}
				break;

				case VibrationRawVoltage: {

					final ComboBox<VibrationScale> cbScaling = new ComboBox<>("upload.configurechannel.scaling");
					cbScaling.setId("combo.scaling");
					cbScaling.setWidth(100, Sizeable.Unit.PERCENTAGE);
					cbScaling.setTextInputAllowed(false);
					cbScaling.setEmptySelectionAllowed(false);
					cbScaling.setItems(VibrationScale.values());
					final Optional<VibrationScale> optVal = chMeta.getPropertyParameter(SignalMetaData.MetaParameter.SCALE, VibrationScale.class);
					// The stored SCALE parameter is preselected; without one the default is
					// s_100mVPerG.
					cbScaling.setValue(optVal.orElse(VibrationScale.s_100mVPerG));

					paramsLayout.add(cbScaling);
					preSaveRun = () -> chMeta.addPropertyParameters(SignalMetaData.MetaParameter.SCALE, cbScaling.getValue());
					break;
				}
				// Both impulse kinds share one "per turn" field that writes IMPULSESPERTURN.
				case BinaryRotationImpulse:
				case RotationImpulse:
				{
					final TextField tfValue = new TextField("per turn");
					tfValue.setId("textfield.paramvalue");
					paramsLayout.add(tfValue);
					final Optional<Integer> optVal = chMeta.getPropertyParameter(SignalMetaData.MetaParameter.IMPULSESPERTURN, Integer.class);
					// Shows 0 when no IMPULSESPERTURN parameter is stored.
					tfValue.setValue(String.valueOf(optVal.orElse(0)));
					// parseInt throws NumberFormatException if the field holds non-integer text
					// when the action runs.
					preSaveRun = () -> chMeta.addPropertyParameters(SignalMetaData.MetaParameter.IMPULSESPERTURN, Integer.parseInt(tfValue.getValue()));
				}
				break;
				// Other properties have no parameters, so preSaveRun stays null after clearParams.
				default:
					break;

				}
			});
		}

		if(chMeta.getSensorProperty()!=null){
			// Setting the value fires the listener registered above, which builds the parameter
			// controls; read-only is applied afterwards so the value can still be set.
			cbProperty.setValue(PropertyValue.byKey(chMeta.getSensorProperty().getId()));
			if(fixed){
				cbProperty.setReadOnly(true);
			}
		} else {
			// Without a stored property the form starts on VibrationRawVoltage, which fires the
			// listener and shows the scaling choice.
			cbProperty.setValue(PropertyValue.VibrationRawVoltage);
		}


		btnSaveChannel.addClickListener(event -> {
			throw new UnsupportedOperationException("NOT YET REIMPLEMENTED!!!");
		});


		setSpacing(true);
		setMargin(true);
		setSizeFull();

		addComponents(tfChannelName, taChannelDescr, bearings, rpm, cbProperty, new Panel(paramsLayout), btnSaveChannel);
	}



	/**
	 * Needs project to be non-null, because it opens a ComponentConfigDao on the project's realm
	 * and closes it once the items are loaded.
	 */
	private void udpateBearings(ComboBox<BearingConfigEntity> comboBearings) {
		comboBearings.getDataProvider().refreshAll();
		ComponentConfigDao dao = new ComponentConfigDao(project.getRealm());
		comboBearings.setItems(dao.getAllBearingConfigs());
		comboBearings.setItemCaptionGenerator(item -> item.getType() + "; " + item.getManufacturer() +  "; " + item.getIdentifier());
		dao.close();
		
		throw new UnsupportedOperationException("NOT YET REIMPLEMENTED!!!");
	}

	/**
	 * Stores the hooks used by the Timestamp branch: the source supplies the preselected unit and
	 * the consumer receives the chosen one.
	 */
	public void allowTimestamp(Supplier<PropertyUnit> timestampUnitSupplier, Consumer<PropertyUnit> timestampConsumer){
		this.timestampUnitSource = timestampUnitSupplier;
		this.timestampUnitConsumer = timestampConsumer;
	}


	/**
	 * Resetting preSaveRun together with the layout keeps the stored action matched to the
	 * controls on screen.
	 */
	private void clearParams(){
		preSaveRun = null;
		paramsLayout.removeAllComponents();

	}


}
