/*
 * Builds the info panel of the trend chart. It takes the shared panel layout from the factory,
 * then stacks a label naming the asset, a caption and the KPI selection combo in a child layout.
 * The asset name is HTML-escaped because that label renders HTML.
 */
package de.selsavel.server.uielements.components;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.perspectives.uielements.interfaces.MonitoringTrendPanel;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.uielements.widgets.chart.MonitoringTrendWidget;
import de.selsavel.server.uielements.widgets.factory.TrendWidgetComponentFactory;

public class InfoPanel extends VerticalLayout implements MonitoringTrendPanel {

    private static final long serialVersionUID = 5951082128824059052L;

    /**
     * Lays out the panel with its title only, with no asset label or KPI combo.
     */
    public InfoPanel() {
        TrendWidgetComponentFactory.getPanelLayout(this, Localizer.text("widget.trendchart.panels.info"), InfoPanel.class);
    }
    /**
     * Fixed layout factory for info panel
     *
     * @param measurementLocation
     * @param kpiBeansSelection
     */
    public InfoPanel(AssetEntity measurementLocation, ComboBox<MonitoringTrendWidget.KpiBean> kpiBeansSelection) {
        TrendWidgetComponentFactory.getPanelLayout(this, Localizer.text("widget.trendchart.panels.info"), InfoPanel.class);
        Label infoLabel = new Label();
        infoLabel.setId("mlocLabel");
        // Only the asset name is escaped, because the label below switches to HTML mode. The
        // localized prefix is inserted as it is.
        String labelText = String.format("%s %s",Localizer.text("widget.trendchart.panels.info.asset"), escapeHtml(measurementLocation.getDefaultName()));
        infoLabel.setValue(labelText);
        infoLabel.setContentMode(ContentMode.HTML);
        infoLabel.setHeightUndefined();

        final Label kpiSumLabel = new Label(Localizer.text("widget.trendchart.panels.info.kpi"));

        VerticalLayout childLayout = new VerticalLayout();
        childLayout.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
        childLayout.addComponents(infoLabel, kpiSumLabel, kpiBeansSelection);
        childLayout.setSizeFull();
        childLayout.setSpacing(false);
        childLayout.setMargin(false);
        childLayout.addStyleName("leftPadding10");

        // Gives the combo all the free vertical space in the child layout, which in turn takes all
        // of the panel's space.
        childLayout.setExpandRatio(kpiBeansSelection, 1);
        addComponents(childLayout);
        setMargin(false);
        setExpandRatio(childLayout,1);
    }

    /**
     * Replaces the five characters that carry HTML meaning with entities, so a<b & "c" becomes
     * a&lt;b &amp; &quot;c&quot;. Null returns null, which String.format then prints as "null".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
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

}
