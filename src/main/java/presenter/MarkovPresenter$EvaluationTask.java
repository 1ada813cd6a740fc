package presenter;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import view.TextOutput;
import view.TextOutput.TextCategories;

/**
 * Runs the evaluation of a Markov model off the event thread; done() runs on the event thread and
 * shows the results.
 */
class MarkovPresenter$EvaluationTask extends SwingWorker<Boolean, Object> {
	private final MarkovPresenter owner;
	private final ProgressMonitor monitor;

	MarkovPresenter$EvaluationTask(MarkovPresenter owner, ProgressMonitor monitor) {
		this.owner = owner;
		this.monitor = monitor;
	}

	@Override
	protected Boolean doInBackground() {
		return owner.mm().evaluateSystemModel(monitor);
	}

	@Override
	protected void done() {
		monitor.dispose();
		// Cleared so that another evaluation can start.
		if (Presenter.progressMonitor == monitor) {
			Presenter.progressMonitor = null;
		}
		boolean completed = false;
		try {
			completed = get();
		} catch (InterruptedException | ExecutionException e) {
			TextOutput.addText("Error: An exception occurred: " + e.getMessage(), TextCategories.Error);
		}
		if (completed) {
			owner.showResults();
		} else {
			TextOutput.addText("Error: Markov model '" + owner.getMemberName() + "' has not been evaluated.", TextCategories.Error);
		}
		// The model informs its listeners once only, when its results are reset.
		owner.model.addPChangeListener(owner);
		owner.updateEverything();
	}
}
