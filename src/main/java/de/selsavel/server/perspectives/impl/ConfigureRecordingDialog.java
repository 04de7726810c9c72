/*
 * Builds a modal window, 80% of the browser in each direction, where the user picks a channel of
 * the current project and edits it. show() creates all controls anew on each call. The channel
 * combo is filled from the controller's available channels, and its value listener replaces the
 * content of the lower panel with a ChannelConfigPanel built for the chosen channel, the current
 * project and the parent perspective. The listener is attached before the first channel is
 * selected, so the window already shows a configuration panel when it opens. When the current
 * project is not writable, the whole layout is disabled.
 */
package de.selsavel.server.perspectives.impl;

import com.vaadin.data.provider.Query;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.uielements.dialogs.AbstractPerspectiveComponent;
import de.selsavel.server.userinteraction.UserInteractionController;

import org.vaadin.viritin.MSize;
import org.vaadin.viritin.layouts.MVerticalLayout;

/**
 * Dialog for choosing a channel of the current project and configuring it.
 * The window opens when {@link #show()} is called.
 */
public class ConfigureRecordingDialog extends AbstractPerspectiveComponent {
	private static final long serialVersionUID = 2627423103487935047L;


	private TextField recordNameField;

    private final UserInteractionController uiController;

    /**
     * Window from the most recent show() call; each call creates and adds a new one.
     */
    private Window configurationWindow;

    public ConfigureRecordingDialog(AbstractPerspective parent, UserInteractionController uiController) {
        super(parent);
        this.uiController = uiController;
    }

    public AbstractPerspectiveComponent show() {
        recordNameField = new TextField();
        recordNameField.setWidth("250px");
        recordNameField.setStyleName("small");

        ComboBox<SignalMetaDataEntity> comboChannels = new ComboBox<>(
                "dialog.configurerecording.channelchoice");
        comboChannels.setId("combo.channels");
        comboChannels.setEmptySelectionAllowed(false);
        comboChannels.setTextInputAllowed(false);

        Panel outerConfigPanel = new Panel();

        // Fires both for user choices and for the setValue calls in updateChannelCombo; a null
        // value leaves the previously shown configuration panel in place.
        comboChannels.addValueChangeListener(l -> {
            if (comboChannels.getValue() == null) {
                return;
            }
            SignalMetaDataEntity smde = comboChannels.getValue();
            SignalMetaData smd = SignalMetaDataEntity.getMetaData(smde);

            ChannelConfigPanel panelChannel = new ChannelConfigPanel(parent, smd,
                    false, uiController.getCurrentProject(), smde);
            outerConfigPanel.setContent(panelChannel);
        });

        // Must run after the listener is registered, so the initial selection already fills
        // outerConfigPanel.
        updateChannelCombo(comboChannels, null);

        MVerticalLayout mainLayout = new MVerticalLayout(comboChannels, outerConfigPanel)
        .withSize(MSize.FULL_SIZE).withSpacing(true).withMargin(true);

        // Disabling the layout also disables the channel combo, so in a read-only project the user
        // can neither switch channels nor edit them here.
        if (!CustomerProjectDAO.isProjectWritableBySubject(uiController.getCurrentProject())){
        	mainLayout.setEnabled(false);
        }

        configurationWindow = new Window(parent.title("dialog.configurerecording"));
        configurationWindow.setId("window.configuration");
        configurationWindow.setWidth(80.0F, Sizeable.Unit.PERCENTAGE);
        configurationWindow.setHeight(80.0F, Sizeable.Unit.PERCENTAGE);
        configurationWindow.setModal(true);
        configurationWindow.setContent(new Panel(mainLayout));
        configurationWindow.center();
        parent.getUI().addWindow(configurationWindow);

        return this;
    }

    private void updateChannelCombo(final ComboBox<SignalMetaDataEntity> comboChannels,
            SignalMetaDataEntity selectedChannel) {

        comboChannels.getDataProvider().refreshAll();
        comboChannels.setItems(uiController.getAvailableChannels());
        // A channel without a name is shown by its number, e.g. channel number 3 appears as "#3".
        comboChannels.setItemCaptionGenerator(item -> {
            return item.getChannelName() != null ? item.getChannelName() : ("#" + item.getChannelNumber());
        });

        // without a given channel the first available one is selected
        if (selectedChannel == null) {
            // fetch with an empty Query streams the items set above in list order; with no
            // available channels the Optional is empty and get() throws NoSuchElementException.
            SignalMetaDataEntity channel = comboChannels.getDataProvider().fetch(new Query<>()).findFirst().get();
            comboChannels.setValue(channel);
        } else {
            comboChannels.setValue(selectedChannel);
        }
    }

    @Override
    public String getCaption() {
        return "configurationPerspective.caption";
    }

}
