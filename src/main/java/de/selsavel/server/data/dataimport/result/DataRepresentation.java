/*
 * Holds what one parsing step produces: a list of two-dimensional channel collections, the header
 * lines gathered so far, the parameter set used and optional workflow metadata. ImportParser
 * returns it wrapped in an ImportResult from parseHeader and parseDataBlock. It is a plain mutable
 * container and checks none of its contents.
 */
package de.selsavel.server.data.dataimport.result;

import de.selsavel.server.config.DiagnosisWorkflowMetaData;
import de.selsavel.server.data.dataimport.parametersets.AbstractImporterParameterSet;
import de.selsavel.server.data.types.DataCollection2D;

import java.util.ArrayList;
import java.util.List;

public class DataRepresentation<T extends AbstractImporterParameterSet> {

    private List<DataCollection2D<Long, Double>> channels;

    /**
     * Stays null until setDiagnosisWorkflowMetaData is called.
     */
    private DiagnosisWorkflowMetaData diagnosisWorkflowMetaData;
    private T parameterSet;

    /**
     * Final and created empty, so header lines only grow through the addHeader overloads.
     * getHeader hands out this same list, so changes a caller makes to it show up here.
     */
    private final List<String> header;

    public DataRepresentation(T parameterSet) {
        this.parameterSet = parameterSet;
        this.header = new ArrayList<>();
        // Starts as an empty list, so getChannels never returns null unless setChannels is given
        // null.
        this.channels = new ArrayList<>();
    }

    public List<DataCollection2D<Long, Double>> getChannels() {
        return channels;
    }

    public void setChannels(List<DataCollection2D<Long, Double>> channels) {
        this.channels = channels;
    }

    public DiagnosisWorkflowMetaData getDiagnosisWorkflowMetaData() {
        return diagnosisWorkflowMetaData;
    }

    public void setDiagnosisWorkflowMetaData(DiagnosisWorkflowMetaData diagnosisWorkflowMetaData) {
        this.diagnosisWorkflowMetaData = diagnosisWorkflowMetaData;
    }

    public T getParameterSet() {
        return parameterSet;
    }

    public void setParameterSet(T parameterSet) {
        this.parameterSet = parameterSet;
    }

    public List<String> getHeader() {
        return header;
    }

    public void addHeader(String headerLine) {
        header.add(headerLine);
    }

    public void addHeader(List<String> headerLines) {
        header.addAll(headerLines);
    }
}
