package view;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * This class forwards the closing of the main frame to the main window.
 */
class MainWindow$WindowEventHandler extends WindowAdapter {
	MainWindow$WindowEventHandler(MainWindow mainWindow) {
	}

	@Override
	public void windowClosing(WindowEvent e){
		// Wraps the window event in an ActionEvent with the same source and id for the static
		// handler.
		MainWindow.windowClosingActionPerformed(new ActionEvent(e.getSource(), e.getID(), e.paramString()));
	}
}
