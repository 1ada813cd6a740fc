package presenter;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import view.MainWindow;

/**
 * What the window tests share: jobs on the event thread, the main window, components found in a
 * window and dialogs answered from another thread.
 */
public class WindowTestSupport {

	/** A job that may throw. */
	public interface Body {
		void run() throws Exception;
	}

	/** Runs the job on the event thread and throws what it throws. */
	public static void edt(Body body) throws Exception {
		Throwable[] t = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				body.run();
			} catch (Throwable x) {
				t[0] = x;
			}
		});
		if (t[0] instanceof Exception) {
			throw (Exception) t[0];
		} else if (t[0] != null) {
			throw (Error) t[0];
		}
	}

	/** Starts the main window unless one is open. */
	public static void startWindow() throws Exception {
		edt(() -> {
			if (Presenter.mainWindow == null || !Presenter.mainWindow.isDisplayable()) {
				MainWindow.start();
			}
		});
	}

	/** @return the first component of the type inside c (a button with this text if text is not null), or null */
	public static <T> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			T found = (child instanceof Container) ? find((Container) child, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The text the tree shows for a node. */
	public static String text(JTree tree, Object node) {
		return ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, true, false, 0, false)).getText();
	}

	/**
	 * Runs the action on the event thread; meanwhile another thread waits for a showing dialog that
	 * holds a component of the type and the button, hands that component to fill and presses the
	 * button.
	 */
	public static <T> void withDialog(Class<T> type, String button, Consumer<T> fill, Body action) throws Exception {
		AtomicBoolean pressed = new AtomicBoolean();
		Thread answer = new Thread(() -> {
			for (int n = 0; n < 2000; n++) {
				for (Window w : Window.getWindows()) {
					T c = (w instanceof JDialog && w.isShowing()) ? find(w, type, null) : null;
					AbstractButton b = (c == null) ? null : find(w, AbstractButton.class, button);
					if (b != null) {
						SwingUtilities.invokeLater(() -> {
							fill.accept(c);
							b.doClick();
						});
						pressed.set(true);
						return;
					}
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		answer.start();
		edt(action);
		answer.join();
		assertTrue("no dialog with " + button, pressed.get());
	}

	/** withDialog for a dialog with a text field that gets the text, or for the button alone if text is null */
	public static void answer(String button, String text, Body action) throws Exception {
		if (text == null) {
			withDialog(AbstractButton.class, button, b -> {
			}, action);
		} else {
			withDialog(JTextField.class, button, f -> f.setText(text), action);
		}
	}
}
