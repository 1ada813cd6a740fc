package presenter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Progress window of an evaluation, with a Cancel button. The evaluation reports its progress in
 * nested levels: createSublevel opens a level of n tasks, nextTask starts the next task of the
 * innermost level, setTaskProgress tells how far that task is, finishLevel closes the level. The
 * model calls these from a worker thread; the window is updated on the event thread.
 */
public class ProgressMonitor extends JDialog {

	/** One open level: its label, number of tasks, tasks started, and the running task. */
	private static class Level {
		String label;
		int nTasks;
		int started = 0;
		String taskLabel = "";
		String taskSuffix = "";
		double taskProgress = 0;
	}

	private final ArrayList<Level> levels = new ArrayList<Level>();
	private volatile boolean cancelled = false;
	private final JLabel levelLabel = new JLabel(" ");
	private final JLabel taskLabel = new JLabel(" ");
	private final JProgressBar bar = new JProgressBar(0, 1000);

	public ProgressMonitor(Window owner, String title, String label) {
		super(owner, title, ModalityType.DOCUMENT_MODAL);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		JPanel labels = new JPanel(new BorderLayout());
		labels.add(new JLabel(label), BorderLayout.NORTH);
		labels.add(levelLabel, BorderLayout.CENTER);
		labels.add(taskLabel, BorderLayout.SOUTH);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener((ActionEvent e) -> {
			cancelled = true;
			cancelButton.setEnabled(false);
			taskLabel.setText("Cancelling...");
		});
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(labels, BorderLayout.NORTH);
		content.add(bar, BorderLayout.CENTER);
		content.add(cancelButton, BorderLayout.SOUTH);
		setContentPane(content);
		setSize(450, 160);
		setLocationRelativeTo(owner);
	}

	/**
	 * Opens a level of nTasks tasks inside the running task.
	 */
	public synchronized void createSublevel(String label, int nTasks) {
		Level l = new Level();
		l.label = label;
		l.nTasks = Math.max(1, nTasks);
		levels.add(l);
		refresh();
	}

	/**
	 * Starts the next task of the innermost level.
	 */
	public synchronized void nextTask(String label) {
		Level l = innermost();
		if (l != null) {
			l.started = Math.min(l.started + 1, l.nTasks);
			l.taskLabel = label;
			l.taskSuffix = "";
			l.taskProgress = 0;
			refresh();
		}
	}

	/**
	 * Sets how far the running task of the innermost level is, from 0 to 1.
	 */
	public synchronized void setTaskProgress(double fraction) {
		Level l = innermost();
		if (l != null) {
			l.taskProgress = Math.max(0, Math.min(1, fraction));
			refresh();
		}
	}

	/**
	 * Shows text after the label of the running task, e.g. the step reached; it replaces the text
	 * given before.
	 */
	public synchronized void extendTaskLabel(String suffix) {
		Level l = innermost();
		if (l != null) {
			l.taskSuffix = suffix;
			refresh();
		}
	}

	/**
	 * Closes the innermost level; its task of the level above counts as done.
	 */
	public synchronized void finishLevel() {
		if (!levels.isEmpty()) {
			levels.remove(levels.size() - 1);
			Level l = innermost();
			if (l != null) {
				l.taskProgress = 1;
			}
			refresh();
		}
	}

	/**
	 * @return true once the user has pressed Cancel; the evaluation should then stop
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * @return the overall progress from 0 to 1
	 */
	synchronized double getProgress() {
		double p = 0;
		for (int i = levels.size() - 1; i >= 0; i--) {
			Level l = levels.get(i);
			double inTask = (i == levels.size() - 1) ? l.taskProgress : p;
			p = l.started == 0 ? 0 : (l.started - 1 + inTask) / l.nTasks;
		}
		return p;
	}

	private Level innermost() {
		return levels.isEmpty() ? null : levels.get(levels.size() - 1);
	}

	private void refresh() {
		final Level l = innermost();
		final String level = l == null ? " " : l.label;
		final String task = l == null ? " " : l.taskLabel + l.taskSuffix;
		final int value = (int) (getProgress() * 1000);
		SwingUtilities.invokeLater(() -> {
			levelLabel.setText(level);
			if (!cancelled) {
				taskLabel.setText(task.isEmpty() ? " " : task);
			}
			bar.setValue(value);
		});
	}
}
