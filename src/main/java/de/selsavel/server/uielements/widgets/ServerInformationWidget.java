/*
 * Builds a server information panel from three stacked parts: a list of all log files, each with a
 * download button; the last lines of the current log, rendered as escaped HTML; and a two-column
 * table of build and startup data. The log data comes from the LogService singleton and the build
 * data from the injected ServerInformationService. The class is a prototype-scoped Spring
 * component, so each lookup yields its own instance.
 */
package de.selsavel.server.uielements.widgets;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.tools.LogService;
import de.selsavel.server.tools.OnDemandFileDownloader;
import de.selsavel.server.tools.ServerInformationService;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.vaadin.viritin.layouts.MHorizontalLayout;
import org.vaadin.viritin.layouts.MVerticalLayout;

/**
 * Shows the server log files, the tail of the current log and the build info.
 */
@Component("serverInformationWidget")
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ServerInformationWidget extends AbstractView<ViewConfiguration> {

	private static final long serialVersionUID = -4657754325830315149L;

	/**
	 * Upper bound on the number of log lines requested for the tail panel.
	 */
	private static final int MAX_CURRENT_LOG_LINES = 500;

	/**
	 * Spring fills this field only after construction, so it is read in initGUI and
	 * buildInfoLayout, never in the constructor. Being transient keeps it out of the serialized
	 * component.
	 */
	@Autowired
	private transient ServerInformationService serverInfo;

	public ServerInformationWidget(AbstractPerspective parent, UserInteractionController diagController) {
		super(parent, diagController, "widget.caption.serverinformation", AbstractUIElement.MaximizeButton.BORDERLESS);
	}

	@Override
	protected void initGUI() {
		super.initGUI();

		setSizeFull();

		LogService logService = LogService.instance();
		MVerticalLayout logFileLayout = new MVerticalLayout();

		logService.getAllLogResources().forEach(source -> {
			// Each button gets its own downloader for its log resource, attached through extend.
			OnDemandFileDownloader onDemandfileDownloader = new OnDemandFileDownloader(source);
			Button downloadButton = new Button(VaadinIcons.CLOUD_DOWNLOAD_O);
			downloadButton.addStyleName(ValoTheme.BUTTON_SMALL);
			onDemandfileDownloader.extend(downloadButton);
			logFileLayout.add(new MHorizontalLayout(new Label(source.getFilename()), downloadButton));
		});
		// The tail lines are joined with newlines here and turned into HTML line breaks below.
		String logText = logService.getLogTail(MAX_CURRENT_LOG_LINES).stream().collect(Collectors.joining("\n"));
		Label lastLogLayout = new Label(null, ContentMode.HTML);

		// The escaping order matters: angle brackets are replaced first, so the </br> tags
		// inserted afterwards stay real markup. Spaces and tabs become non-breaking spaces to keep
		// the log's indentation. Example: "a\tb<c" becomes "a&nbsp;&nbsp;&nbsp;&nbsp;b&#60;c".
		String chars = logText.replace("<", "&#60;").replace(">", "&#62;").replace("\n", "</br>").replace(" ", "&nbsp;")
				.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;").replace("{", "&#123;");
		lastLogLayout.setValue(chars);

		Panel logFilePanel = new Panel(logFileLayout);
		logFilePanel.setHeight(100, Sizeable.Unit.PERCENTAGE);
		
		Label buildVersionValue = new Label(serverInfo.getBuildVersion());
		buildVersionValue.setId("buildversionvaluelabel");
		buildVersionValue.setSizeFull();

		Label commitIdValue = new Label(serverInfo.getCommitId());
		commitIdValue.setId("commitidvaluelabel");
		commitIdValue.setSizeFull();

		Label buildTimeValue = new Label(serverInfo.getBuildTime());
		buildTimeValue.setId("buildtimevaluelabel");
		buildTimeValue.setSizeFull();

		Panel lastLogPanel = new Panel(lastLogLayout);
		lastLogPanel.setHeight(100, Sizeable.Unit.PERCENTAGE);

		MVerticalLayout mainLayout = new MVerticalLayout(logFilePanel, lastLogPanel, buildInfoLayout());
		mainLayout.setSizeFull();
		// The log list and the log tail share the height left over by the build info table in a
		// 3:7 split. The table has no ratio, so it keeps only its own height.
		mainLayout.setExpandRatio(logFilePanel, .3f);
		mainLayout.setExpandRatio(lastLogPanel, .7f);
		setContent(mainLayout);

	}

	/**
	 * Display Server build info.
	 * Emulates a properties table.
	 * (First column name, second column value)
	 */
	private HorizontalLayout buildInfoLayout() {
		// The two columns line up by position: the n-th description belongs to the n-th value, so
		// both layouts must list their labels in the same order.
		Label buildVersionDesc = new Label(Localizer.text("buildinfo.version") + ":");
		Label commitIdDesc = new Label(Localizer.text("buildinfo.commitid") + ":");
		Label buildTimeDesc = new Label(Localizer.text("buildinfo.buildtime") + ":");
		Label startupTimeDesc = new Label(Localizer.text("buildinfo.startuptime") + ":");

		VerticalLayout descLayout = new VerticalLayout(buildVersionDesc, commitIdDesc, buildTimeDesc, startupTimeDesc);
		descLayout.setId("buildinfodesclayout");
		descLayout.setSpacing(false);
		descLayout.setMargin(false);
		descLayout.addStyleName(ValoTheme.LABEL_LIGHT);

		Label buildVersionValue = new Label(serverInfo.getBuildVersion());
		buildVersionValue.setId("buildversionvaluelabel");
		buildVersionValue.setSizeFull();
		Label commitIdValue = new Label(serverInfo.getCommitId());
		commitIdValue.setId("commitidvaluelabel");
		commitIdValue.setSizeFull();
		Label buildTimeValue = new Label(serverInfo.getBuildTime());
		buildTimeValue.setId("buildtimevaluelabel");
		buildTimeValue.setSizeFull();
		// The startup time is shown in the format produced by toString of the returned value.
		Label startTimeValue = new Label(serverInfo.getServerStartupTime().toString());
		startTimeValue.setId("startuptimevaluelabel");
		startTimeValue.setSizeFull();

		VerticalLayout valueLayout = new VerticalLayout(buildVersionValue, commitIdValue, buildTimeValue,
				startTimeValue);
		valueLayout.setId("buildinfodesclayout");
		valueLayout.setSpacing(false);
		valueLayout.setMargin(false);
		valueLayout.addStyleName(ValoTheme.LABEL_LIGHT);

		// Spacing separates the name column from the value column, and the value column is aligned
		// middle-left.
		HorizontalLayout layout = new HorizontalLayout(descLayout, valueLayout);
		layout.setId("buildinfomainlayout");
		layout.setSpacing(true);
		layout.setMargin(false);
		layout.setComponentAlignment(valueLayout, Alignment.MIDDLE_LEFT);
		return layout;
	}
}
