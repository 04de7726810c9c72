/*
 * Shows a status row for the session's background jobs: a green check icon with an idle text when
 * no jobs exist, or an indeterminate progress bar with a running text otherwise. initGUI builds
 * the row, gets the session progress manager and registers three listeners. Job add and finish
 * events rebuild the icon and count, while progress events rewrite only the label with the job's
 * state and percentage. All UI changes go through ui.access. The listener handles are kept so
 * detach can deregister them, so initGUI must run before detach has anything to remove.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;

import de.selsavel.server.AbstractSelsavelUI;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.perspectives.uielements.types.Icon;
import de.selsavel.server.progress.ProgressJob;
import de.selsavel.server.progress.ProgressManager;
import de.selsavel.server.progress.SessionProgressManagerFactory;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.vaadin.viritin.layouts.MHorizontalLayout;

@Component("jobStatusPanel")
@Scope("prototype")
public class JobStatusPanel extends AbstractView<JobStatusPanel.JobStatusConfiguration> {

	private static final long serialVersionUID = -7534253079944664375L;
	
	public static class JobStatusConfiguration implements ViewConfiguration {}

	private MHorizontalLayout layout;
	private com.vaadin.ui.Component progress;
	private ProgressManager mgr;
	
	private final List<ProgressManager.JobStateListener> listeners = new ArrayList<>();

	public JobStatusPanel(AbstractPerspective parent, UserInteractionController diagController) {
		super(parent, diagController, "progress.caption", AbstractUIElement.MaximizeButton.BORDERLESS);
	}

	@Override
	public void configure(JobStatusConfiguration config) {
		super.configure(config);
	}

	@Override
	public void initGUI() {
		progress = new Icon(VaadinIcons.CHECK_CIRCLE_O, Icon.Color.GREEN, 24);
		label = new Label(text("progress.idle"));
		label.setId("jobstatus-label");
		// The label takes all spare width (expand ratio 1), so the icon or bar keeps its natural
		// size at the left.
		layout = new MHorizontalLayout(progress, label).withFullSize().withMargin(false).withSpacing(true).withExpand(label, 1f);
		layout.withAlign(progress, Alignment.MIDDLE_CENTER).withAlign(label, Alignment.MIDDLE_LEFT);

		mgr = new SessionProgressManagerFactory().get();
		// addListener returns a handle, and each one is stored so detach can pass the same object
		// back to removeListener.
		listeners.add(mgr.addListener(ProgressManager.JobChange.ADD, job -> updateJobCount()));
		listeners.add(mgr.addListener(ProgressManager.JobChange.FINISH, job -> updateJobCount()));
		listeners.add(mgr.addListener(ProgressManager.JobChange.PROGRESS, job -> updateJobStatus(job)));
		// Initial refresh so jobs that already exist before the panel was built are shown at once.
		updateJobCount();
		
		setContent(layout);
	}

	@Override
	public synchronized void detach() {
		super.detach();
		// With an empty list mgr is never dereferenced here; clearing afterwards makes a second
		// detach a no-op.
		listeners.forEach(l -> mgr.removeListener(l));
		listeners.clear();
	}

	private synchronized void updateJobCount() {
		AbstractSelsavelUI ui = parent.getSelsavelUI();
		// Events can still arrive while the panel has no UI or is detached; they are dropped
		// instead of touching the layout.
		if(ui == null || !isAttached()) return;
		ui.access(() -> {
			// The indicator is replaced rather than changed: the old one is removed and the new
			// one inserted at index 0 so it stays left of the label. Example: 3 jobs gives an
			// indeterminate bar and text("progress.running", 3, "-", "-"); 0 jobs gives the check
			// icon and the idle text.
			layout.removeComponent(progress);
			int jobs = mgr.getJobs().size();
			if(jobs > 0) {
				progress = new ProgressBar();
				((ProgressBar) progress).setIndeterminate(true);
				label.setValue(text("progress.running", jobs, "-", "-"));
			}
			else {
				progress = new Icon(VaadinIcons.CHECK_CIRCLE_O, Icon.Color.GREEN, 24);
				label.setValue(text("progress.idle"));
			}
			layout.addComponent(progress, 0);
			layout.withAlign(progress, Alignment.MIDDLE_CENTER);
		});
	}
	
	private synchronized void updateJobStatus(ProgressJob job) {
		getSelsavelUI().access(() -> {
			// A null state shows as "-".
			String state = Optional.ofNullable(job.getProgressState()).orElse("-");
			double fraction = job.getProgressFraction();
			String strFrac = "-";
			// NaN means the fraction is unknown and stays "-"; otherwise it is rounded to whole
			// percent, e.g. 0.456 becomes "46".
			if(!Double.isNaN(fraction)) strFrac = String.valueOf((int)Math.round(fraction * 100)); 
			label.setValue(text("progress.running", mgr.getJobs().size(), state, strFrac));
		});
	}

}
