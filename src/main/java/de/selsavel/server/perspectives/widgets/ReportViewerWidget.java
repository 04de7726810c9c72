/*
 * Shows the selected report as an embedded PDF, or a centred "no content" label when there is
 * nothing to show. initGUI builds the viewer, the placeholder and the root layout, then registers
 * onBusEvent on the UI's message bus and keeps the returned id. Each report-selection message
 * swaps the root layout's single child through showPdfViewer. detach removes the bus registration
 * before the component goes away.
 */
package de.selsavel.server.perspectives.widgets;

import com.vaadin.server.StreamResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.VerticalLayout;
import com.whitestein.vaadin.widgets.wtpdfviewer.WTPdfViewer;

import de.selsavel.server.data.mass.jpa.entities.ReportEntity;
import de.selsavel.server.eventbus.SelsavelServerMessage;
import de.selsavel.server.events.ReportSelectionEvent;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.perspectives.uielements.interfaces.SelsavelGridContextMenu;
import de.selsavel.server.reports.ReportFormat;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.io.ByteArrayInputStream;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup a new widget, each with its own bus registration.
 */
@Component("reportViewerWidget")
@Scope("prototype")
public class ReportViewerWidget extends AbstractView<ViewConfiguration> implements SelsavelGridContextMenu<String> {

	private static final long		serialVersionUID	= 7502030101197723480L;

	private VerticalLayout			rootLayout;
	private WTPdfViewer				pdfViewer;
	private VerticalLayout			altLayout;

	/**
	 * Null until initGUI registers the listener; detach skips unregistering while it is null.
	 */
	private UUID					uuidBusListener;

	public ReportViewerWidget(AbstractPerspective parent, UserInteractionController uiController) {
		super(parent, uiController, "panel.caption.reportviewer",
				AbstractUIElement.MaximizeButton.BORDERLESS);
	}

	/**
	 * The viewer, placeholder and root layout must exist before showPdfViewer runs, since it adds
	 * one of them to the root.
	 */
	@Override
	protected void initGUI(MenuBar.MenuItem menuParent) {

		pdfViewer = new WTPdfViewer();
		pdfViewer.setSizeFull();
		altLayout = new VerticalLayout();
		Label test = new Label(text("reportviewer.noContent"));
		altLayout.setSizeFull();
		altLayout.addComponent(test);
		altLayout.setComponentAlignment(test, Alignment.MIDDLE_CENTER);
		rootLayout = new VerticalLayout();
		rootLayout.setMargin(false);
		rootLayout.setSizeFull();

		showPdfViewer(false);

		setSizeFull();
		setContent(rootLayout);

		// Registered last, so any handled message finds every layout already built.
		uuidBusListener = getSelsavelUI().register(this::onBusEvent);
	}

	/**
	 * Only ReportSelectionEvent is handled; other messages leave the view as it is. A present
	 * report whose format URL resolves to PDF loads the viewer. An absent report, an unknown
	 * format URL, or DOCX or HTML shows the placeholder.
	 */
	private void onBusEvent(SelsavelServerMessage event) {

		if (event instanceof ReportSelectionEvent) {
			Optional<ReportEntity> optReport = ((ReportSelectionEvent) event).getReport();
			if (optReport.isPresent()) {
				ReportEntity report = optReport.get();
				Optional<ReportFormat> reportFormat = ReportFormat.fromUrl(report.getReportFormatUrl());
				if (reportFormat.isPresent() && reportFormat.get() == ReportFormat.PDF) {
					// The millisecond file name gives each selection a distinct resource name,
					// such as "1234567890123.pdf". Bytes are read from the report each time the
					// stream is opened.
					pdfViewer.setResource(new StreamResource(
							() -> new ByteArrayInputStream(report.getData()),
							System.currentTimeMillis() + ".pdf"));
					showPdfViewer(true);
				} else {
					showPdfViewer(false);
				}
			} else {
				showPdfViewer(false);
			}
		}
	}

	/**
	 * Clearing first keeps exactly one child in the root; without it, repeated selections would
	 * stack viewer and placeholder.
	 */
	private void showPdfViewer(boolean doShowPdfViewer) {

		rootLayout.removeAllComponents();
		if (doShowPdfViewer) {
			rootLayout.addComponent(pdfViewer);
		} else {
			rootLayout.addComponent(altLayout);
		}
	}

	/**
	 * Unregistering before super.detach stops bus messages reaching a detached component.
	 */
	@Override
	public synchronized void detach() {

		if (uuidBusListener != null) {
			getSelsavelUI().unregister(uuidBusListener);
		}

		super.detach();
	}

	/**
	 * Null until initGUI has run.
	 */
	protected VerticalLayout getContent() {

		return rootLayout;
	}

}
