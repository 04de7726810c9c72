/*
 * Shows all realms in a tree grid beside a form that creates new realms. The constructor builds
 * both panels and loads the grid through updateRealms. Selecting a realm copies its name and its
 * pretty-printed private and public JSON into the form fields, and deselecting empties them. The
 * add button reads the same fields, rejects a name that already exists or text that is not a JSON
 * object, saves a new realm and then reloads the grid.
 */
package de.selsavel.server.perspectives.uielements.widgets.configuration;

import com.vaadin.event.selection.SelectionEvent;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TreeGrid;

import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.RealmEntity;
import de.selsavel.server.data.realms.KeycloakConnector;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.tools.Notify;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;
import org.vaadin.viritin.layouts.MHorizontalLayout;
import org.vaadin.viritin.layouts.MVerticalLayout;

import security.Subjects;

/**
 * Widget for maintaining the server configuration.
 */
public class ServerConfigurationView extends MHorizontalLayout {

    private static final long serialVersionUID = -289575493766221659L;
    /**
     * Each row is one RealmEntity, and only its name is shown. The grid is in single selection
     * mode, so realmSelected sees at most one item.
     */
    private final TreeGrid<RealmEntity> realms = new TreeGrid<RealmEntity>();
    private final Button addButton = new Button(VaadinIcons.PLUS);
    private final TextField realmName = new TextField();
    private final TextArea realmConfig = new TextArea();
    private final TextArea realmPublicConfig = new TextArea();

    /**
     * Constructor
     */
    public ServerConfigurationView() {
        realms.addColumn(item -> item.getName())
                .setCaption("realms");
        realms.setSelectionMode(Grid.SelectionMode.SINGLE);
        realms.addSelectionListener(this::realmSelected);
        realms.setSizeFull();
        MVerticalLayout selectLayout = new MVerticalLayout(realms);
        // Called after setSizeFull, this replaces the full height with a fixed 400 pixels and
        // leaves the width at full.
        realms.setHeight(400, Unit.PIXELS);
        addButton.addClickListener(this::addRealm);
        realmName.setWidth(100, Unit.PERCENTAGE);
        realmConfig.setWidth(100, Unit.PERCENTAGE);
        realmConfig.setHeight(200, Unit.PIXELS);
        realmPublicConfig.setWidth(100, Unit.PERCENTAGE);
        realmPublicConfig.setHeight(200, Unit.PIXELS);
        Label realmConfigName = new Label("Private Config");
        Label realmPublicConfigName = new Label("Public Config");
        MVerticalLayout addLayout = new MVerticalLayout(realmName, realmConfigName, realmConfig, realmPublicConfigName, realmPublicConfig, addButton).withFullWidth();

        addComponents(new Panel(selectLayout), new Panel(addLayout));
        setMargin(false);
        setSizeFull();
        // Loads the grid once at construction. After that, only a successful addRealm reloads it.
        updateRealms();
    }

    /**
     * Updates the displayed realms
     */
    private void updateRealms() {
        try (CustomerManagerDAO dao = new CustomerManagerDAO()) {
            // setItems reads the stream into the grid's item list, so the stream is used up before
            // the try block closes the DAO.
            realms.setItems(dao.streamRealms());
        }
    }

    /**
     * Selection listener which is fired when a realm is selected in the grid
     * 
     * @param ev
     *            the selection event
     */
    private void realmSelected(SelectionEvent<RealmEntity> ev) {
        // An empty Optional means the selection was cleared, and the else branch then empties all
        // three fields.
        Optional<RealmEntity> selectedItem = ev.getFirstSelectedItem();
        if (selectedItem.isPresent()) {
            RealmEntity selectedRealm = selectedItem.get();
            realmName.setValue(selectedRealm.getName());
            realmConfig.setValue(formatJsonConfig(selectedRealm.getJsonConfiguration()));
            realmPublicConfig.setValue(formatJsonConfig(selectedRealm.getJsonPublicConfiguration()));
        } else {
            realmName.setValue("");
            realmConfig.setValue("");
            realmPublicConfig.setValue("");
        }
    }

    /**
     * Returns "" for null. Other input is parsed and printed again with an indent of 4, so {"a":1}
     * shows as a brace, an indented "a": 1 line and a closing brace. Text that is not a JSON
     * object makes JSONObject throw JSONException.
     */
    private String formatJsonConfig(String jsonConfig) {
        if (jsonConfig != null) {
            return new JSONObject(jsonConfig).toString(4);
        }
        return "";
    }

    /**
     * Fired when the "Add" button was called
     * 
     * @param ev
     *            the click event
     */
    private void addRealm(Button.ClickEvent ev) {
        try (UserDAO udao = new UserDAO()) {
            // The lookup reuses the UserDAO's EntityManager, so it and the later save run through
            // the same persistence context.
            CustomerManager cuMan = new CustomerManagerDAO(udao.getEm()).getByName(realmName.getValue());
            if (cuMan != null) {
                // This realm already exists..
                Notify.warn(Localizer.text("realm.creationwarning.exists.caption"), Localizer.text("realm.creationwarning.exists.description"));
                return;
            }
            // The new realm wraps a CustomerManager with the typed name, the current user and
            // KeycloakConnector as its connector class.
            RealmEntity re = new RealmEntity(new CustomerManager(realmName.getValue()), Subjects.getCurrentUser(), KeycloakConnector.class);
            String privateConfig = realmConfig.getValue();
            String publicConfig = realmPublicConfig.getValue();
            // The JSON objects are built only to check the syntax. The text the user typed is
            // stored as it is, not in its reformatted form.
            try {
                if (!privateConfig.isBlank()) {
                    new JSONObject(privateConfig);
                }
                if (!publicConfig.isBlank()) {
                    new JSONObject(publicConfig);
                }
            } catch (JSONException e) {
                Notify.warn("Invalid configuration", "Private and public config must be valid JSON objects.");
                return;
            }
            // Blank text is stored as null, which formatJsonConfig later shows as an empty field.
            re.setJsonConfiguration(privateConfig.isBlank() ? null : privateConfig);
            re.setJsonPublicConfiguration(publicConfig.isBlank() ? null : publicConfig);
            udao.save(re);
        }
        // Runs only after the DAO has closed. A duplicate name or invalid JSON returns earlier and
        // keeps the form contents.
        realmConfig.clear();
        realmName.clear();
        updateRealms();
    }
    
}
