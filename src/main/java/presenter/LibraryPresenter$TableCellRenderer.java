/*
 * Renders cells of the event table. The first column gets fixed colors, and each other column is
 * colored by whether the row's event uses the parameter shown in that column. Which event a view
 * row stands for depends on the presenter's active filters: with both filters it comes from
 * combinedEntries, with one it is looked up in the library through graphicalFilterIndices or
 * searchResultIndices. Selected cells draw inverted foreground colors on the selection background.
 * All of this state is read from the presenter on every call.
 */
package presenter;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import model.CGenericBasicEvent;
import model.CGenericBasicEvent$Parameters;

@SuppressWarnings("serial")
class LibraryPresenter$TableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass fills in text and default colors first, and the branches below then
        // override the colors. Its setters keep a color for all later cells, so they are reset.
        setBackground(null);
        setForeground(null);
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // A negative row has no entry to look up, so only the superclass styling is returned.
        if (row < 0) {
            return c;
        }
        if (column == 0) {
            if (isSelected) {
                c.setBackground(LibraryPresenter.selectedBackground);
                c.setForeground(LibraryPresenter.selectedForeground);
            } else {
                c.setBackground(LibraryPresenter.firstColumnBackground);
                c.setForeground(Color.BLACK);
            }
        } else {
            if (presenter.graphicalFilterActive && presenter.searchFilterActive) {
                // both filters active
                CGenericBasicEvent element = presenter.combinedEntries.get(row).event;
                // The model column index is used directly as the enum ordinal, so model column i
                // always shows parameter values()[i]. If the user drags model column 5 to view
                // column 3, this still picks values()[5].
                CGenericBasicEvent$Parameters parameter = CGenericBasicEvent$Parameters.values()[table.convertColumnIndexToModel(column)];
                if (isSelected) {
                    c.setBackground(LibraryPresenter.selectedBackground);
                    if (element.isParameterUsed(parameter)) {
                        c.setForeground(GraphDraw.getInvertedColor(LibraryPresenter.usedParameterColor));
                    } else {
                        c.setForeground(GraphDraw.getInvertedColor(LibraryPresenter.unusedParameterColor));
                    }
                } else {
                    // In combined mode only some rows are search hits, so a row is highlighted
                    // when its library index is among the search results.
                    if (presenter.searchResultIndices.contains(presenter.combinedEntries.get(row).index)) {
                        c.setBackground(LibraryPresenter.highlightedBackground);
                        if (element.isParameterUsed(parameter)) {
                            c.setForeground(LibraryPresenter.usedParameterColor);
                        } else {
                            c.setForeground(LibraryPresenter.unusedParameterColor);
                        }
                    } else {
                        c.setBackground(Color.WHITE);
                        if (element.isParameterUsed(parameter)) {
                            c.setForeground(LibraryPresenter.usedParameterColor);
                        } else {
                            c.setForeground(LibraryPresenter.unusedParameterColor);
                        }
                    }
                }
            } else if (presenter.graphicalFilterActive) {
                // only graphical filter active
                CGenericBasicEvent element = presenter.eventLibrary.getGenericBasicEvent(presenter.graphicalFilterIndices.get(row));
                // Each view row maps to a library index through the graphical filter list. For
                // example, if graphicalFilterIndices is [4, 9], then row 1 shows library event 9.
                CGenericBasicEvent$Parameters parameter = CGenericBasicEvent$Parameters.values()[table.convertColumnIndexToModel(column)];
                if (isSelected) {
                    c.setBackground(LibraryPresenter.selectedBackground);
                    if (element.isParameterUsed(parameter)) {
                        c.setForeground(GraphDraw.getInvertedColor(LibraryPresenter.usedParameterColor));
                    } else {
                        c.setForeground(GraphDraw.getInvertedColor(LibraryPresenter.unusedParameterColor));
                    }
                } else {
                    c.setBackground(Color.WHITE);
                    if (element.isParameterUsed(parameter)) {
                        c.setForeground(LibraryPresenter.usedParameterColor);
                    } else {
                        c.setForeground(LibraryPresenter.unusedParameterColor);
                    }
                }
            } else if (presenter.searchFilterActive) {
                // only search filter active
                CGenericBasicEvent element = presenter.eventLibrary.getGenericBasicEvent(presenter.searchResultIndices.get(row));
                // Each view row maps to a library index through the search result list.
                CGenericBasicEvent$Parameters parameter = CGenericBasicEvent$Parameters.values()[table.convertColumnIndexToModel(column)];
                if (isSelected) {
                    c.setBackground(LibraryPresenter.selectedBackground);
                    if (element.isParameterUsed(parameter)) {
                        c.setForeground(GraphDraw.getInvertedColor(LibraryPresenter.usedParameterColor));
                    } else {
                        c.setForeground(GraphDraw.getInvertedColor(LibraryPresenter.unusedParameterColor));
                    }
                } else {
                    // Every row shown in search-only mode is a hit, so all unselected rows get the
                    // highlight background.
                    c.setBackground(LibraryPresenter.highlightedBackground);
                    if (element.isParameterUsed(parameter)) {
                        c.setForeground(LibraryPresenter.usedParameterColor);
                    } else {
                        c.setForeground(LibraryPresenter.unusedParameterColor);
                    }
                }
            }
        }
        // With no filter active, columns after the first keep the superclass colors.
        return c;
    }

    /**
     * Presenter whose filter flags, index lists and library are read on each render.
     */
    private LibraryPresenter presenter;

    LibraryPresenter$TableCellRenderer(LibraryPresenter presenter) {
        super();
        this.presenter = presenter;
    }
}
