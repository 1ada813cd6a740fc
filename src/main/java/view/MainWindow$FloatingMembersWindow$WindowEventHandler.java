package view;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the floating window moves its members back to the main window. Activating it makes its
 * selected member the active one.
 */
class MainWindow$FloatingMembersWindow$WindowEventHandler extends WindowAdapter {

	private final MainWindow$FloatingMembersWindow window;

	MainWindow$FloatingMembersWindow$WindowEventHandler(MainWindow$FloatingMembersWindow window) {
		this.window = window;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		window.mainWindow.returnFloatingMembers();
	}

	@Override
	public void windowActivated(WindowEvent e) {
		window.mainWindow.paneWindowActivated(window.memberTabbedPane, e.getOppositeWindow());
	}
}
