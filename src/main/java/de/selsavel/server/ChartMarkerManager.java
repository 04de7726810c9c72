/*
 * Builds the two header menus of one chart: one lists crest marker types as checkable entries plus
 * a hide entry, and the other lists masks. The constructor only stores the chart, the provider,
 * the flags and the types. initUi must run first, because setMasks, setMarkerTypes and
 * removeCrestMarkers all use the menu items it creates. Checking a crest entry gathers every
 * checked type and plots the provider's markers as lines. Mask entries act as a single choice: the
 * chart shows the one checked mask or none.
 */
package de.selsavel.server;

import static de.selsavel.server.MenuCommand.item;
import static de.selsavel.server.MenuCommand.run;

import com.vaadin.ui.MenuBar;
import com.vaadin.ui.MenuBar.MenuItem;
import com.vaadin.ui.themes.ValoTheme;

import de.selsavel.server.MenuCommand.ValueCommand;
import de.selsavel.server.logic.masksandmarkers.MarkerProvider;
import de.selsavel.server.logic.masksandmarkers.MarkerType;
import de.selsavel.server.logic.masksandmarkers.Mask;
import de.selsavel.server.perspectives.uielements.impl.SelsavelDataChart;
import de.selsavel.type.DiagramType;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartMarkerManager {

	protected Logger logger = LoggerFactory.getLogger(getClass().getName());

	private final SelsavelDataChart chart;
	private boolean showMasks;
	private MenuItem masksItem;
	private boolean showCrestMarkers;
	private MenuItem crestItem;
	private MenuItem linesOffItem;
	private MarkerProvider markerProvider;
	private MarkerType[] crestTypes;

	public ChartMarkerManager(SelsavelDataChart chart, MarkerProvider markerProvider, boolean showMasks,
			boolean showCrestMarkes, MarkerType[] crestTypes) {
		this.chart = chart;
		this.markerProvider = markerProvider;
		this.showMasks = showMasks;
		this.showCrestMarkers = showCrestMarkes;
		this.crestTypes = crestTypes;
	}

	public void initUi(String chartID) {
		MenuBar barCrest = new MenuBar();
		barCrest.addStyleName(ValoTheme.MENUBAR_BORDERLESS);
		barCrest.addStyleName(ValoTheme.MENUBAR_SMALL);
		// The id uses only the text after the last dot, so "a.b.temp" gives "crestmenu-temp". With
		// no dot, lastIndexOf returns -1 and the whole id is used.
		barCrest.setId("crestmenu-" + chartID.substring(chartID.lastIndexOf(".") + 1));
		crestItem = barCrest.addItem("menuitem.crest.header", null);
		// When crest markers are off, the header is disabled but its bar is still added to the
		// chart.
		crestItem.setEnabled(showCrestMarkers);
		for (MarkerType crestType : crestTypes) {
			MenuItem newItem = item(crestItem, crestType, this::crestItemClicked);
			newItem.setCheckable(true);
			newItem.setStyleName("crest-item");
		}
		crestItem.addSeparator();
		// The hide entry starts disabled. updateCrestMarkers enables it only while some crest type
		// is checked.
		linesOffItem = crestItem.addItem("menuitem.crest.hide", run(item -> removeCrestMarkers()));
		linesOffItem.setCheckable(false);
		linesOffItem.setEnabled(false);
		linesOffItem.setStyleName("crest-off-item");

		MenuBar barMask = new MenuBar();
		barMask.addStyleName(ValoTheme.MENUBAR_BORDERLESS);
		barMask.addStyleName(ValoTheme.MENUBAR_SMALL);
		barMask.setId("masksmenu");
		masksItem = barMask.addItem("menuitem.masks.header", null);

		// The mask bar is always built and filled by setMasks, but it is attached only when
		// showMasks is set.
		if (showMasks)
			chart.addHeaderElement(barMask);
		chart.addHeaderElement(barCrest);
	}

	private void updateCrestMarkers() {
		linesOffItem.setEnabled(isSomeCrestMarkerActive());
		// The values of all checked entries form the set sent to the provider, with the diagram
		// type derived from the chart id.
		Set<MarkerType> markerTypes = getActiveCrestMarkers().map(cmd -> cmd.getValue()).collect(Collectors.toSet());
		DiagramType chartDiagramType = DiagramType.fromId(chart.getId());
		chart.plotLines(markerProvider.getMarkers(chartDiagramType, markerTypes, true));
	}

	private Stream<ValueCommand<MarkerType>> getActiveCrestMarkers() {
		// Drops the hide entry and any child without a command. The cast assumes every remaining
		// command is a ValueCommand, as item() creates.
		return crestItem.getChildren().stream().filter(item -> !item.equals(linesOffItem))
				.map(item -> (ValueCommand<MarkerType>) item.getCommand()).filter(cmd -> cmd != null)
				.filter(cmd -> cmd.getItem().isChecked());
	}

	private boolean isSomeCrestMarkerActive() {
		return getActiveCrestMarkers().findAny().isPresent();
	}

	public void removeCrestMarkers() {
		if (isSomeCrestMarkerActive()) {
			uncheckCrestMarkers();
		}
		// The lines are cleared even when nothing was checked.
		chart.plotLines(Collections.emptyList());
		linesOffItem.setEnabled(false);
	}

	private void uncheckCrestMarkers() {
		// This also unchecks the hide entry, which is not checkable.
		crestItem.getChildren().forEach(item -> item.setChecked(false));
	}

	public void setMasks(List<Mask> masks) {
		// Old entries and their checked state are discarded, but a mask already plotted stays on
		// the chart.
		masksItem.removeChildren();
		for (Mask m : masks) {
			MenuItem newItem = item(masksItem, m, this::maskItemCicked);
			newItem.setCheckable(true);
			newItem.setStyleName("mask-item");
		}
	}

	public void setMarkerTypes(Set<MarkerType> types) {
		// This only disables entries. An entry disabled by an earlier call stays disabled even if
		// a later set contains its type.
		crestItem.getChildren().stream().filter(item -> !item.equals(linesOffItem))
				.map(item -> (ValueCommand<MarkerType>) item.getCommand()).filter(cmd -> cmd != null)
				.filter(cmd -> !types.contains(cmd.getValue())).forEach(cmd -> cmd.getItem().setEnabled(false));
	}

	private void crestItemClicked(ValueCommand<MarkerType> cmd) {
		updateCrestMarkers();
	}

	private void maskItemCicked(ValueCommand<Mask> cmd) {
		updateMasks(cmd);
	}

	private void updateMasks(ValueCommand<Mask> cmd) {
		// If the clicked entry is checked, every mask entry is unchecked and then only this one is
		// checked again, so at most one mask is plotted. Otherwise the chart mask is cleared with
		// null.
		if (isSomeMaskActive(cmd)) {
			uncheckMaskItems();
			cmd.getItem().setChecked(true);
			chart.plotMask(cmd.getValue());
		} else {
			chart.plotMask(null);
		}
	}

	private void uncheckMaskItems() {
		masksItem.getChildren().forEach(item -> item.setChecked(false));
	}

	private boolean isSomeMaskActive(ValueCommand<Mask> cmd) {
		return cmd.getItem().isChecked();
	}

}
