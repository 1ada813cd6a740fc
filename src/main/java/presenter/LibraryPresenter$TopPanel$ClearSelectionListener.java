/*
 * On a mouse click, clears the presenter's selection and the table selection, then refreshes the
 * graphics and properties panels. It does nothing while presenter.updating is set, and it holds
 * that flag for the whole refresh.
 */
package presenter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LibraryPresenter$TopPanel$ClearSelectionListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
        LibraryPresenter presenter = this.topPanel.presenter;
        if (!presenter.updating) {
            presenter.updating = true;
            presenter.selection = null;
            presenter.eventTable.getSelectionModel().clearSelection();
            presenter.updateGraphicsPanel();
            presenter.updatePropertiesPanel();
            presenter.updating = false;
        }
    }

    private LibraryPresenter$TopPanel topPanel;

    LibraryPresenter$TopPanel$ClearSelectionListener(LibraryPresenter$TopPanel topPanel, LibraryPresenter presenter) {
        super();
        this.topPanel = topPanel;
    }
}
