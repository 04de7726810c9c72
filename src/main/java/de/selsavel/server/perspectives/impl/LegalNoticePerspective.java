package de.selsavel.server.perspectives.impl;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Resource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.tools.ServerInformationService;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.vaadin.viritin.layouts.MVerticalLayout;

/**
 * Display an imprint.
 * 
 */
public class LegalNoticePerspective extends AbstractPerspective {

    /**
     * default serial version id
     */
    private static final long serialVersionUID = 6023188772149072426L;
    
    /**
     * Pattern-to-String mapping for variables to replace
     */
    private final static Map<String, String> VARIABLES_TO_REPLACE = new HashMap<>();
    
    @Override
    public void initGUI() {
        
        // The map is static and shared by all instances; each call puts the same two keys again
        // and overwrites the earlier values, so the map never grows.
        initVariablesToReplace();

        String legalText = i18nprovider.getMessage(this.getLocale(),"imprintPerspective.legal.text");
        for (Map.Entry<String, String> entry : VARIABLES_TO_REPLACE.entrySet()) {
            // String.replace matches literally, not as a regex, and replaces every occurrence,
            // e.g. "Context: run.context" becomes "Context: " followed by the server context.
            legalText = legalText.replace(entry.getKey(), entry.getValue());
        }
        Label legalStuff = new Label(legalText, ContentMode.HTML);
        
        Panel parentP = new Panel();
        parentP.setContent(legalStuff);
        parentP.addStyleName("borderless");
        parentP.addStyleName("scroll-divider");
        parentP.setSizeFull();
        // expand gives the panel all spare height, so a long text scrolls inside the panel instead
        // of growing the layout.
        this.setContent(new MVerticalLayout(parentP).
                withSpacing(true).withMargin(false).withFullHeight().
                withFullWidth().expand(parentP));
        
    }
    
    /**
     * Initialize the mapping of pattern-String to variable-String.
     */
    private static void initVariablesToReplace(){
        ServerInformationService serverInfo = ServerInformationService.instance();
        VARIABLES_TO_REPLACE.put("run.context", serverInfo.getContext());
        
        // A missing startup time becomes an empty string, so the placeholder is removed rather
        // than left in the text.
        String startUpTime = Optional.ofNullable(serverInfo.getServerStartupTime()).
                map(dtTime -> dtTime.format(DateTimeFormatter.ISO_DATE_TIME)).orElse("");
        
        VARIABLES_TO_REPLACE.put("server.startup",startUpTime);
    }
    
    @Override
    public String getCaption() {
        return "";
    }

    @Override
    public Resource getIcon() {
        return VaadinIcons.COPYRIGHT;
    }

    @Override
    public String getName() {
        return "imprintPerspective.caption";
    }

    @Override
    public String getPermission() {
        return null;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public String getURLSubdirectory() {
        return "legal";
    }

}
