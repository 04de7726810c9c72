package de.selsavel.server.uielements.importwizard.steps;

import com.vaadin.data.provider.DataProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.HeaderRow;
import com.vaadin.ui.renderers.HtmlRenderer;

import de.selsavel.server.data.dataimport.parametersets.AbstractImporterParameterSet;
import de.selsavel.server.data.dataimport.parametersets.ChannelParameterSet;
import de.selsavel.server.data.dataimport.result.DataRepresentation;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.GenericDataPoint;
import de.selsavel.type.Property;
import de.selsavel.type.PropertyUnit;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Generic wizard step to provide a preview of data.
 * The preview shows the file header, the data and the parameterisation of the specific {@link ChannelParameterSet}s
 *
 * @param <T> Parameterization {@link AbstractImporterParameterSet}.
 */
public class PreviewStep<T extends AbstractImporterParameterSet> extends ImportStep {
    /**
     * Number formater for the displayed data in the {@link PreviewStep}.
     * It uses the Locale of the {@link UI} which runs this object.
     */
    private final NumberFormat formatter;
    /**
     * The layout which contains the preview.
     */
    private VerticalLayout preview;

    /**
     * Constructor for the {@link PreviewStep}
     */
    public PreviewStep() {
        // Outside a UI thread there is no current UI, so the JVM default locale is used instead.
        if (UI.getCurrent() == null) {
            formatter = NumberFormat.getInstance();
        } else {
            formatter = NumberFormat.getInstance(UI.getCurrent().getLocale());
        }
        setCaption(t.text("importWizard.previewStep.caption"));
        setIcon(VaadinIcons.TABLE);
        getNextButton().setCaption(t.text("importWizard.previewStep.next.caption"));
        getNextButton().setEnabled(true);
    }

    /**
     * Sets the preview content and its header
     *
     * @param data A {@link DataRepresentation} to use in the preview
     * @param numberOfPreviewRows The number of rows which should be used in the display
     */
    public void setPreviewContent(DataRepresentation<T> data, int numberOfPreviewRows) {
        Objects.requireNonNull(data);
        // Only the first entry of the map of non-ignored channels is used. If the map is empty,
        // next() throws NoSuchElementException.
        List<ChannelParameterSet> channels = data.getParameterSet().getNotIgnoredChannelParametersWithoutXAxis().values().iterator().next();
        if(channels.isEmpty())
        {
            throw new IllegalArgumentException("The preview can ony be shown if at least on channel is not ignored!");
        }
        // Create Layout
        preview = new VerticalLayout();
        // Set up Header (actual file header)
        StringBuilder headerText = new StringBuilder();
        for(String headerLine : data.getHeader())
        {
            headerText.append(headerLine).append("\n");
        }
        // Drops the trailing line break added after the last header line; an empty header is left
        // as it is.
        if(headerText.length()>0)//remove final new line
        {
           headerText.setLength(headerText.length()-1);
        }
        TextArea header = new TextArea(t.text("importWizard.preview.header.caption"));
        header.setValue(headerText.toString());
        header.setReadOnly(true);
        header.setWordWrap(false);
        header.setSizeFull();

        // Set up Table
        final String xAxisID = "xAxis";
        final String channelBaseID = "channel";
        Grid<List<String>> previewTable = new Grid<>();
        // One 175 px column for the x axis plus one per channel, plus 25 px, capped at 1080.
        // Example: 3 channels give 4*175+25 = 725 px; 6 channels would give 1075 px.
        int pixelWidth=Math.min((channels.size()+1)*175+25,1080);
        previewTable.setHeightFull();
        previewTable.setWidth(pixelWidth+"px");//adjusting to increse with channels
        ListDataProvider<List<String>> dataProvider = DataProvider.ofCollection(convertToDataProviderData(data,numberOfPreviewRows));
        previewTable.setDataProvider(dataProvider);
        // Row element 0 holds the x-axis value; it is rendered as HTML in italics.
        previewTable.addColumn(row -> "<i>"+row.get(0)+"</i>",new HtmlRenderer())
                .setCaption(t.text("importWizard.preview.xAxis.caption"))
                .setSortable(false)
                .setId(xAxisID);

        HeaderRow headerRowXAxis = previewTable.appendHeaderRow();
        // The x-axis unit is taken from the first channel's property, so all channels are assumed
        // to share one domain.
        Property property = channels.get(0).getProperty();
        headerRowXAxis.getCell(xAxisID).setText(
                t.text(property.getDomainDimension())+" ["+property.getDomainUnit().getFormula()+"]");
        HeaderRow headerRowSampleRate = previewTable.appendHeaderRow();
        headerRowSampleRate.getCell(xAxisID).setText(t.text("importWizard.preview.sampleRate.caption"));

        // Channel columns use 1-based numbering, so that channel i reads row element i, which is
        // right after the x-axis value at element 0.
        for(int i=1;i<=channels.size();i++)
        {
            final int channelNumber = i;
            String channelID = channelBaseID+channelNumber;
            ChannelParameterSet parameterSet = channels.get(i-1);
            property = parameterSet.getProperty();
            previewTable.addColumn(row->row.get(channelNumber))
                    .setCaption(t.text("importWizard.preview.channel.caption",parameterSet.getName()))
                    .setWidthUndefined()
                    .setSortable(false)
                    .setId(channelID);

            headerRowXAxis.getCell(channelBaseID+channelNumber)
                    .setText(t.text(property.getRangeDimension())+
                            " ["+property.getRangeUnit().getFormula()+"]");
            headerRowSampleRate.getCell(channelID)
                    .setText(formatter.format(getSampleRate(parameterSet,data.getParameterSet()))+" "+
                            PropertyUnit.Hertz.getFormula());
        }

        //Set up preview layout
        preview.addComponents(header,previewTable);
        setContent(preview);
        setSizeFull();
    }

    /**
     * Returns the sample rate of a {@link ChannelParameterSet} of a specific {@link AbstractImporterParameterSet}
     *
     * @param channelParameterSet The {@link ChannelParameterSet} to get the sample rate from
     * @param parameterSet The {@link AbstractImporterParameterSet} that may contain the sample rate for the {@link ChannelParameterSet}
     * @return The (not formatted) sample rate of a specific channel based on the given parameter set, or Double.NaN if its not set
     */
    private double getSampleRate(ChannelParameterSet channelParameterSet,T parameterSet)
    {
        if(channelParameterSet.getSampleRate() != null)
        {
            return channelParameterSet.getSampleRate();
        }
        else if(parameterSet.getCommonSamplingRate() != null)
        {
            return parameterSet.getCommonSamplingRate();
        }
        else
        {
            return Double.NaN;
        }
    }

    /**
     * Converts the data from the {@link DataRepresentation} in a grid suitable list of entries based on the formatter
     * @param data  A {@link DataRepresentation} to use in the preview
     * @param numberOfPreviewLines  The number of rows which should be used in the display
     * @return A list of Lists of Strings containing the formatted data as defined by the {@link #formatter}
     */
    private List<List<String>> convertToDataProviderData(DataRepresentation<T> data, int numberOfPreviewLines) {
        // Each row is the x index of channel 0 followed by one value per channel in channel order,
        // which matches the column indices.
        List<List<String>> dataProviderData = new ArrayList<>();
        // The row count is limited by the length of channel 0 only. A shorter later channel gets
        // empty cells for higher rows.
        numberOfPreviewLines = Math.min(numberOfPreviewLines,data.getChannels().get(0).size());
        DataCollection2D<Long,Double> firstRow = data.getChannels().get(0);
        for(int i=0;i<numberOfPreviewLines;i++)
        {
            // add x axis values
            dataProviderData.add(new ArrayList<>());
            GenericDataPoint<Long,Double> dataPoint = firstRow.get(i);
            dataProviderData.get(i).add(formatter.format(dataPoint.getIndex()));
            dataProviderData.get(i).add(formatter.format(dataPoint.getValue()));
        }

        for (int i = 0; i < numberOfPreviewLines; i++) {
            for(int j = 1;j<data.getChannels().size();j++) // first channel already added
            {
                DataCollection2D<Long,Double> channel = data.getChannels().get(j);
                dataProviderData.get(i).add(i < channel.size() ? formatter.format(channel.get(i).getValue()) : "");
            }
        }

        return dataProviderData;
    }

    public VerticalLayout getPreview() {
        return preview;
    }
}
