/*
 * Lists the current project's reports in a grid. initGUI builds the columns, loads the rows
 * through fillGrid, reloads them when the current project changes and subscribes to
 * report-creation events for the project id read at that moment. Selecting a row posts a
 * ReportSelectionEvent on the bus, with null when the selection is cleared. Each row has a context
 * menu that offers a download and a confirmed delete, and the delete refreshes the grid through
 * fillGrid. detach cancels the event subscriptions kept in the shared SubscriptionSet.
 */
package de.selsavel.server.perspectives.widgets;

import com.vaadin.data.provider.Query;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Grid;
import com.vaadin.ui.MenuBar;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.data.mass.jpa.dao.ReportDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.ReportEntity;
import de.selsavel.server.eventbus.BusProvider;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.ReportSelectionEvent;
import de.selsavel.server.events.SubscriptionSet;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.perspectives.uielements.interfaces.SelsavelGridContextMenu;
import de.selsavel.server.reports.ReportBean;
import de.selsavel.server.reports.events.ReportCreatedMessage;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.tools.OnDemandFileDownloader;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.vaadin.dialogs.ConfirmDialog;

import tools.UiTools;

@Component("reportListWidget")
@Scope("prototype")
public class ReportListWidget extends AbstractView<ViewConfiguration> implements SelsavelGridContextMenu<String> {

	private final Logger logger = LoggerFactory.getLogger(ReportListWidget.class);
	/**
	 * Holds each topic and subscription id registered in initGUI, so detach can cancel them all at
	 * once.
	 */
	private final SubscriptionSet subscriptions = new SubscriptionSet();

	private static final long serialVersionUID = -446229028329014442L;

	protected final transient UiTranslator t = new UiTranslator();
	protected Grid<ReportBean> reportListGrid;
	
	/**
	 * @param parent
	 *            {@link AbstractPerspective} object
	 * @param uiController
	 *            {@link UserInteractionController} object
	 */
	public ReportListWidget(AbstractPerspective parent, UserInteractionController uiController) {
		super(parent, uiController, "panel.caption.reportlist", AbstractUIElement.MaximizeButton.BORDERLESS);
	}

	@Override
	protected void initGUI(MenuBar.MenuItem menuParent) {
		long projectId = getUserInteractionController().getCurrentProject().getId();
		menuParent.setIcon(VaadinIcons.ELLIPSIS_DOTS_V);
		menuParent.setStyleName("contextMenu");
		// create and configure grid
		reportListGrid = new Grid<>();
		reportListGrid.setId("reportlistgrid"); // identifier for ui tests
		reportListGrid.setSizeFull();
		reportListGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
		// The entity of the selected bean, or null when nothing is selected, is posted to the
		// global bus for other views to react to.
		reportListGrid.addSelectionListener(
				l -> BusProvider.get()
				.post(new ReportSelectionEvent(l.getFirstSelectedItem().map(ReportBean::getEntity).orElse(null))));
		addGridColumns();
		reportListGrid.setHeaderVisible(true);
		// fillGrid ignores its message argument, so null is enough for the first load.
		fillGrid(null);
		MenuBar menuBar = menuParent.getMenuBar();
		menuBar.setId("reportlistmenu"); // identifier for ui tests
		setSizeFull();
		setContent(reportListGrid);
		// Uses the same fillGrid method as the first load, so a project switch replaces all rows.
		addUiControllerListener(UserInteractionController.InteractionControlMessage.CurrentProjectChanged, this::fillGrid);
			String topic = "project-" + projectId;
			// The subscription is bound to the project id captured at the start of initGUI. Each
			// event for that project leads to onNewReportAdded.
			UUID event = Events.getInstance().subscribeProjectEvent(projectId, ReportCreatedMessage.class, (message, meta) ->  onNewReportAdded(message));
			subscriptions.add(new SubscriptionSet.Subscription(topic, event));
	}
	
	@Override
	public synchronized void detach() {
		// Cancels the subscriptions before the base detach, so no creation event reaches a widget
		// that is being removed.
		subscriptions.unsubscribeAll();
		super.detach();
	}

	
	/** Adds the grid columns */
	protected void addGridColumns() {
		// Date, format and receiver columns use expand ratio 0 and undefined width, so they size
		// to their content. The name column, with ratio 1, takes the remaining width, and the date
		// tooltip shows the full unformatted date.
		reportListGrid
				.addColumn(item -> UiTools.formatClientShortDateTime(item.getDate()))
				.setId("beanDateColumn") // identifier for UI tests
				.setCaption(translator.text("reportlist.date")).setWidthUndefined().setExpandRatio(0).setResizable(false)
				.setDescriptionGenerator(item -> item.getDate().toString());
		reportListGrid.addColumn(ReportBean::getName).setId("beanNameColumn") // identifier for UI tests
				.setCaption(translator.text("reportlist.name")).setWidthUndefined().setExpandRatio(1).setResizable(false)
				.setDescriptionGenerator(ReportBean::getName);
		reportListGrid
				.addColumn(
						item -> item.getFormat().getName(translator))
				.setId("beanFormatColumn") // identifier for UI tests
				.setCaption(translator.text("reportlist.format")).setWidthUndefined().setExpandRatio(0).setResizable(false);
		// Receivers are joined with a comma and a space, so a set of a and b shows as "a, b" in
		// set iteration order.
		reportListGrid
				.addColumn(item -> String.join(", ", item.getReceiverSet()))
				.setId("beanReceiverColumn") // identifier for UI tests
				.setCaption(translator.text("reportlist.receiverSet")).setWidthUndefined().setExpandRatio(0)
				.setResizable(false);
		// Each row gets its own MenuBar component in a fixed 40-pixel column that is not sortable.
		reportListGrid
				.addComponentColumn(
						item -> buildContextMenu(item))
				.setSortable(false).setId("beanContextMenuColumn") // identifier for UI tests
				.setWidth(40).setExpandRatio(0).setResizable(false)
				.setStyleGenerator(item -> "fullContextMenu");
	}
	
	/** Creates the context menu of a report row */
	protected com.vaadin.ui.Component buildContextMenu(ReportBean bean) {
		MenuBar contextMenu = new MenuBar();
		contextMenu.addStyleName("borderless");
		contextMenu.setId("reportcontextmenu"); // identifier for ui tests
		// The top item has an empty caption and shows only the icon. Download and delete are its
		// sub-items.
		MenuBar.MenuItem dropdown = contextMenu.addItem("");
		dropdown.setIcon(VaadinIcons.ELLIPSIS_DOTS_V);
		MenuBar.MenuItem download = dropdown.addItem(translator.text("reportlist.download"));
		download.setIcon(VaadinIcons.DOWNLOAD_ALT);
		// The downloader is attached to the menu item, so the file is built only when the item is
		// clicked.
		getFileDownloader(bean).extend(download);
		dropdown.addItem(translator.text("reportlist.delete"), VaadinIcons.MINUS_CIRCLE,
		        c -> openDeleteMenu(bean));
		return contextMenu;
	}
	
	/** Opens the dialog for asking the user to remove a report */
	private void openDeleteMenu(ReportBean bean) {
	        // The name is escaped because the dialog below renders its message as HTML.
	        String message = text("reportlist.delete.confirm", escapeHtml(bean.getName()));
	        ConfirmDialog cd = ConfirmDialog.show(getUI(), text("reportlist.delete"),
	                message, text("assettree.dialog.confirm"), text("assettree.dialog.cancel"),
	                l -> {
	                    if (l.isConfirmed()) {
	                        removeReport(bean);
	                    }
	                });
	        cd.setContentMode(ConfirmDialog.ContentMode.HTML);
	        // Adds 3 em to whatever height ConfirmDialog.show gave the dialog.
	        cd.setHeight(cd.getHeight() + 3, Unit.EM);
	    }

	/** Converts plain text into its HTML representation */
	private static String escapeHtml(String value) {
		// null passes through unchanged, and every other character outside the five listed ones is
		// copied as it is. For example, Tom's <Q1> becomes Tom&#39;s &lt;Q1&gt;.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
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
	
	
	/** Removes the report from the database and the grid */
	protected void removeReport(ReportBean bean) {
		CustomerProject project = uiController.getCurrentProject();
		// The DAO is scoped to the current project's realm. After the removal, fillGrid reloads
		// the whole list rather than dropping a single row.
		try (ReportDAO rDao = new ReportDAO(project.getRealm())) {
			rDao.removeReport(bean.getEntity());
			fillGrid(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * create the file downloader for the context menu
	 * 
	 * @param bean
	 *            the item to download
	 * @return the fileDownloader
	 */
	private OnDemandFileDownloader getFileDownloader(ReportBean bean) {
		OnDemandFileDownloader.OnDemandStreamResource reportResource = new OnDemandFileDownloader.OnDemandStreamResource() {

			private static final long serialVersionUID = -7613854188991874035L;

			@Override
			public InputStream getStream() {

				// Each download wraps the entity's stored bytes in a new in-memory stream.
				return new ByteArrayInputStream(bean.getEntity().getData());
			}

			@Override
			public String getFilename() {
				// The file name is the report name, a dot and the format's suffix, so a report Q1
				// with suffix pdf downloads as Q1.pdf.
				return bean.getName() + "." + bean.getFormat().getSuffix();
			}
		};
		return new OnDemandFileDownloader(reportResource);
	}

	
	/** Pulls all reports from the database and adds them to the grid */
	protected void fillGrid(UserInteractionController.InteractionControlMessage interactionControlMessage) {
		CustomerProject project = uiController.getCurrentProject();
		try (ReportDAO rDao = new ReportDAO(project.getRealm())) {
			Stream<ReportEntity> reports = rDao.streamReports(uiController.getCurrentProject());
			// The row list is collected inside uiAccess, which wraps the grid update.
			uiAccess(() -> reportListGrid.setItems(
					reports.map(ReportBean::new).collect(Collectors.toList())));
		} catch (Exception e) {
			logger.error("error while updating the report grid", e);
		}
	}
	
	/**
	 * Reloads the grid when a new report was created.<br>
	 * Reports which are already part of the grid cause no reload.
	 * 
	 * @param message
	 *            the message about the created report
	 */
	protected void onNewReportAdded(ReportCreatedMessage message) {
		// Guards against events that arrive after detach. The subscriptions should already have
		// been cancelled by then.
		if (!isAttached()) {
			logger.warn("onNewReportAdded called despite widget is already detached, check event subsriptions!");
			return;
		}
		long reportID = message.getReportId();
		logger.info("Recognized report creation of new report with id {}. Report gets added to the report overview.",
				reportID);
		// check for double occurance
		List<Long> reportIdsList = getReportIdsList();
		// The grid is reloaded only for an id it does not already show, so repeated events for the
		// same report cause no second reload.
		boolean duplicate = reportIdsList.contains(reportID);
		if (duplicate) {
			logger.info("Report with id {} already exists and will not be added to the report overview!", reportID);
		} else {
			fillGrid(null);
			// Column widths depend on content, so they are measured again after the new rows
			// arrive.
			reportListGrid.recalculateColumnWidths();
		}
	}
	protected List<Long> getReportIdsList() {
		// A Query with no filter or limits fetches every row from the grid's provider, and the
		// result is the entity id of each one.
		return reportListGrid.getDataProvider().fetch(new Query<>()).map(rep -> rep.getEntity().getId()).collect(Collectors.toList());
	}
	
	protected int getReportCount() {
		// Counts every row in the provider with the same unfiltered Query.
		return reportListGrid.getDataProvider().size(new Query<>());
	}
	
	/** @return the grid */
	protected Grid<ReportBean> getReportListGrid() {
		return reportListGrid;
	}

	
	/**
	 * Content-sized columns are measured again whenever the panel is maximized or restored.
	 */
	protected void onMaximize() {
		reportListGrid.recalculateColumnWidths();
	}

	
	protected void onDemaximize() {
		reportListGrid.recalculateColumnWidths();
	}

	
	protected String getHelpTooltip() {
		return Localizer.text("reporting.reportList.infoPopup.text");
	}

	
	public SubscriptionSet getSubscriptions() {
		return subscriptions;
	}

}
