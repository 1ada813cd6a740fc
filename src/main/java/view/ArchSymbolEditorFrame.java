/*
 * Runs the symbol library editor window: a list of symbol previews for the shown library, a mode
 * toolbar, a zoomed drawing canvas and a card panel of properties. The bound
 * ArchSymbolFilePresenter drives the window through its public methods: it fills the files and
 * symbols lists, sets the edited symbol and enables menu items and mode buttons. Menu, key and
 * field actions go back either to the presenter (file and symbol commands) or to the edited
 * ArchitectureSymbol (drawing commands). Canvas mouse events are turned into unzoomed symbol
 * coordinates before being passed to that symbol. The updating flag is raised while the program
 * itself fills controls, so the action events this fires are ignored.
 */
package view;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import model.Conversions;
import presenter.ArchSymbolFilePresenter;
import presenter.ArchitectureSymbol;
import presenter.ArchitectureSymbol.Modes;
import presenter.ArchitectureSymbol.SymbolTypes;
import presenter.GraphDraw;
import presenter.GraphDraw$TextAlign;
import presenter.ProjectModelPresenter$Directions;

/**
 * The symbol library editor window. ArchSymbolFilePresenter is the presenter of the shown library file,
 * the edited ArchitectureSymbol receives the mouse events of the canvas in symbol coordinates.
 */
public final class ArchSymbolEditorFrame extends JFrame
{
  /** Zoom of the drawing canvas */
  static final int ZOOM = 4;
  /** Symbol origin in the canvas (unzoomed); more than 20, so the editor marks are drawn */
  static final Point ORIGIN = new Point(40, 40);
  /** Symbol origin in the previews; not more than 20, so no editor marks are drawn */
  static final Point PREVIEW_ORIGIN = new Point(20, 20);

  /** The shown symbol library */
  ArchSymbolFilePresenter presenter;
  /** The edited symbol, null if none */
  ArchitectureSymbol editSymbol;
  /** The panels of the symbols list */
  final ArrayList<SymbolPanel> symbolPanels = new ArrayList<>();
  /** Set while the fields are filled by the program, so their listeners do nothing */
  boolean updating;

  /**
   * Lists the library names; its listener switches libraries only on a user choice, not while
   * updateFilesList is refilling it.
   */
  final JComboBox<String> filesCombo = new JComboBox<>();
  final JPanel symbolsPanel = new JPanel();
  final DrawingPanel canvas = new DrawingPanel();
  final JLabel statusLabel = new JLabel(" ");
  /**
   * Holds the properties cards, shown by the keys "default", "text" and "shape" given in
   * createPropertiesPanels.
   */
  final CardLayout propertiesCards = new CardLayout();
  final JPanel propertiesPanel = new JPanel(propertiesCards);

  final JMenuItem newFileItem = new JMenuItem("New symbol file...");
  final JMenuItem saveItem = new JMenuItem("Save");
  final JMenuItem closeItem = new JMenuItem("Close");
  /**
   * Indexed by SymbolTypes ordinal, one "New ... symbol" item per type.
   */
  final JMenuItem[] newSymbolItems = new JMenuItem[SymbolTypes.values().length];
  final JMenuItem renameItem = new JMenuItem("Rename symbol...");
  final JMenuItem duplicateItem = new JMenuItem("Duplicate symbol...");
  final JMenuItem cutItem = new JMenuItem("Cut");
  final JMenuItem copyItem = new JMenuItem("Copy");
  final JMenuItem pasteItem = new JMenuItem("Paste");
  final JMenuItem deleteItem = new JMenuItem("Delete");
  final JMenuItem higherItem = new JMenuItem("One level higher");
  final JMenuItem lowerItem = new JMenuItem("One level lower");
  /**
   * Indexed by Modes ordinal; the toggle buttons share one ButtonGroup, so exactly one stays
   * selected.
   */
  final JToggleButton[] modeButtons = new JToggleButton[Modes.values().length];
  /** The selection may be moved by the arrow keys */
  boolean canMove;

  // default (symbol) properties
  final JLabel symbolLabel = new JLabel();
  final JTextField widthField = new JTextField(5);
  final JTextField heightField = new JTextField(5);
  // text properties
  final JLabel textInfoLabel = new JLabel();
  final JTextField textField = new JTextField(20);
  final JTextField textSizeField = new JTextField(4);
  final JComboBox<GraphDraw$TextAlign> alignCombo = new JComboBox<>(GraphDraw$TextAlign.values());
  final JCheckBox verticalBox = new JCheckBox("vertical");
  // rectangle, ellipse and polyline properties
  final JLabel shapeInfoLabel = new JLabel();
  final JButton fillButton = new JButton("Fill colour...");
  final JButton noFillButton = new JButton("No fill");
  final JButton strokeButton = new JButton("Stroke colour...");
  final JTextField strokeWidthField = new JTextField(4);
  /**
   * The colours last shown in the shape card, used as the start colour of the colour chooser
   * dialogs.
   */
  Color fillColor, strokeColor;

  /** Creates the hidden editor window. */
  public ArchSymbolEditorFrame()
  {
    super("Symbol Editor");
    // Closing is taken over by the listener below, so the presenter, when there is one, handles
    // the close instead of the window simply disappearing.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      @Override public void windowClosing(WindowEvent e)
      {
        if(presenter != null) presenter.close(); else hideEditor();
      }
    });
    JToolBar toolBar = new JToolBar();
    ButtonGroup group = new ButtonGroup();
    // Labels are matched to modes by ordinal, so this array needs one entry per Modes value, in
    // declaration order.
    String[] labels = { "Select", "Rectangle", "Ellipse", "Text", "Line" };
    for(Modes m: Modes.values())
    {
      JToggleButton b = new JToggleButton(labels[m.ordinal()]);
      // Focus returns to the canvas after a click, because the escape and arrow keys are bound to
      // the canvas only while it has focus.
      b.addActionListener(e -> { if(editSymbol != null) editSymbol.setMode(m); canvas.requestFocusInWindow(); });
      group.add(b);
      toolBar.add(b);
      modeButtons[m.ordinal()] = b;
    }
    modeButtons[0].setSelected(true);
    createMenus();

    filesCombo.addActionListener(e ->
    {
      Object name = filesCombo.getSelectedItem();
      // Events fired while the list is refilled, or a reselection of the library already shown,
      // must not start a library change.
      if(updating || presenter == null || name == null || name.equals(selectedFileName())) return;
      ArchSymbolFilePresenter.selectSymFile((String)name);
      // Called after the switch whatever its result, so the list is brought back in line with the
      // presenter's library.
      updateFilesList(); //shows the open file again if the change was cancelled
    });
    symbolsPanel.setLayout(new BoxLayout(symbolsPanel, BoxLayout.Y_AXIS));
    JPanel left = new JPanel(new BorderLayout());
    JPanel filesPanel = new JPanel(new BorderLayout());
    filesPanel.add(new JLabel("Library: "), BorderLayout.WEST);
    filesPanel.add(filesCombo);
    left.add(filesPanel, BorderLayout.NORTH);
    JScrollPane symbolsScroll = new JScrollPane(symbolsPanel);
    symbolsScroll.setPreferredSize(new Dimension(150, 400));
    left.add(symbolsScroll);

    createPropertiesPanels();
    JPanel center = new JPanel(new BorderLayout());
    center.add(toolBar, BorderLayout.NORTH);
    center.add(new JScrollPane(canvas));
    center.add(propertiesPanel, BorderLayout.SOUTH);
    getContentPane().add(left, BorderLayout.WEST);
    getContentPane().add(center);
    getContentPane().add(statusLabel, BorderLayout.SOUTH);
    setSize(900, 650);
  }

  /** Creates the menu bar and the keys of the canvas. */
  private void createMenus()
  {
    JMenuBar bar = new JMenuBar();
    JMenu file = new JMenu("File");
    item(file, newFileItem, e -> ArchSymbolFilePresenter.createSymbolFile(), null);
    // Save stays enabled when save() returns false; Close is enabled in either case.
    item(file, saveItem, e -> updateFileMenu(!presenter.save(), true), KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
    item(file, closeItem, e -> presenter.close(), null);
    JMenu symbol = new JMenu("Symbol");
    for(SymbolTypes t: SymbolTypes.values())
    {
      newSymbolItems[t.ordinal()] = new JMenuItem("New " + t.name().toLowerCase() + " symbol...");
      item(symbol, newSymbolItems[t.ordinal()], e -> presenter.createNewSymbol(t), null);
    }
    item(symbol, renameItem, e -> presenter.renameSymbol(), null);
    item(symbol, duplicateItem, e -> presenter.duplicateSymbol(), null);
    JMenu edit = new JMenu("Edit");
    // These edit actions make no null check of their own; they are enabled only while
    // updateEditMenu sees an edited symbol.
    item(edit, cutItem, e -> editSymbol.cut(), KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
    item(edit, copyItem, e -> editSymbol.copy(), KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
    item(edit, pasteItem, e -> editSymbol.paste(), KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
    item(edit, deleteItem, e -> editSymbol.delete(), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    item(edit, higherItem, e -> editSymbol.oneLevelHigher(), null);
    item(edit, lowerItem, e -> editSymbol.oneLevelLower(), null);
    bar.add(file);
    bar.add(symbol);
    bar.add(edit);
    setJMenuBar(bar);
    // Starting state: no library and no symbol, so only the file items set by updateFileMenu can
    // be enabled.
    updateEditMenu(true, false, false, false, false, false, false, false, false, false);
    updateFileMenu(false, false);

    // After escape the first mode button, "Select" by the label order, is selected again so the
    // toolbar matches the symbol.
    key(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape", () -> { editSymbol.escapeButtonPressed(); modeButtons[0].setSelected(true); });
    for(ProjectModelPresenter$Directions d: ProjectModelPresenter$Directions.values())
    {
      // Turns each direction name into a key code by parsing it as a key stroke name, so every
      // Directions name must be a key name that KeyStroke accepts.
      int code = KeyStroke.getKeyStroke(d.name()).getKeyCode(); //UP, DOWN, LEFT, RIGHT
      // Plain arrows move the selection by one unit and Ctrl+arrows by one grid step; both do
      // nothing unless updateEditMenu last allowed moving.
      key(KeyStroke.getKeyStroke(code, 0), "one" + d, () -> { if(canMove) editSymbol.moveOne(d); });
      key(KeyStroke.getKeyStroke(code, InputEvent.CTRL_DOWN_MASK), "grid" + d, () -> { if(canMove) editSymbol.moveGrid(d); });
    }
  }

  private static void item(JMenu menu, JMenuItem item, ActionListener l, KeyStroke key)
  {
    item.addActionListener(l);
    if(key != null) item.setAccelerator(key);
    menu.add(item);
  }

  private void key(KeyStroke key, String name, Runnable r)
  {
    // WHEN_FOCUSED bindings fire only while the canvas owns the focus, which is why mouse presses
    // and setEditSymbol request it.
    canvas.getInputMap(JComponent.WHEN_FOCUSED).put(key, name);
    canvas.getActionMap().put(name, new AbstractAction()
    {
      // Every key action is skipped while no symbol is being edited.
      @Override public void actionPerformed(java.awt.event.ActionEvent e) { if(editSymbol != null) r.run(); }
    });
  }

  /** Creates the cards of the properties panel: default (symbol), text, shape (rectangle, ellipse), polyline. */
  private void createPropertiesPanels()
  {
    JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
    p.add(symbolLabel);
    p.add(new JLabel("Width:"));
    p.add(widthField);
    p.add(new JLabel("Height:"));
    p.add(heightField);
    // Fields apply their value on Enter only; programmatic setText fires no action event, so these
    // listeners need no updating check.
    widthField.addActionListener(e -> editSymbol.setSymWidth(Conversions.s2i(widthField.getText(), editSymbol.getWidth())));
    heightField.addActionListener(e -> editSymbol.setSymHeight(Conversions.s2i(heightField.getText(), editSymbol.getHeight())));
    propertiesPanel.add(p, "default");

    p = new JPanel(new GridLayout(2, 1));
    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
    row.add(new JLabel("Text:"));
    row.add(textField);
    row.add(new JLabel("Size:"));
    row.add(textSizeField);
    row.add(alignCombo);
    row.add(verticalBox);
    p.add(row);
    p.add(textInfoLabel);
    textField.addActionListener(e -> editSymbol.setText(textField.getText()));
    textSizeField.addActionListener(e -> editSymbol.setTextSize(Conversions.s2f(textSizeField.getText(), 0f)));
    // Unlike the text fields, setSelectedItem on a combo box fires an action event, so the
    // program's own changes are filtered out here.
    alignCombo.addActionListener(e -> { if(!updating) editSymbol.setTextAlign((GraphDraw$TextAlign)alignCombo.getSelectedItem()); });
    verticalBox.addActionListener(e -> editSymbol.setTextVertical(verticalBox.isSelected()));
    propertiesPanel.add(p, "text");

    p = new JPanel(new FlowLayout(FlowLayout.LEFT));
    p.add(shapeInfoLabel);
    p.add(fillButton);
    p.add(noFillButton);
    p.add(strokeButton);
    p.add(new JLabel("Stroke width:"));
    p.add(strokeWidthField);
    // A cancelled chooser returns null and leaves the colour as it was; only the No fill button
    // sets it to null.
    fillButton.addActionListener(e -> { Color c = JColorChooser.showDialog(this, "Fill colour", fillColor); if(c != null) editSymbol.setFillColor(c); });
    noFillButton.addActionListener(e -> editSymbol.setFillColor(null));
    strokeButton.addActionListener(e -> { Color c = JColorChooser.showDialog(this, "Stroke colour", strokeColor); if(c != null) editSymbol.setStrokeColor(c); });
    strokeWidthField.addActionListener(e -> editSymbol.setStrokeWidth(Conversions.s2f(strokeWidthField.getText(), 1f)));
    propertiesPanel.add(p, "shape");
    propertiesPanel.setBorder(BorderFactory.createTitledBorder("Properties"));
  }

  /** Binds the window to a library and shows it. */
  public void showEditor(ArchSymbolFilePresenter p)
  {
    presenter = p;
    editSymbol = null;
    setVisible(true);
    toFront();
  }

  /** Hides the window. */
  public void hideEditor()
  {
    setVisible(false);
  }

  /** @param text the new text of the status line */
  public void setStatusText(String text)
  {
    statusLabel.setText(text == null || text.isEmpty() ? " " : text);
  }

  /** @return the name of the shown library in the files list */
  private String selectedFileName()
  {
    // A library name missing from the stored list is shown as the default library entry, so the
    // combo always has a matching item to select.
    java.util.List names = ArchSymbolFilePresenter.getAllSymFileNames();
    return names.contains(presenter.getSymLibName()) ? presenter.getSymLibName() : ArchSymbolFilePresenter.DefaultSymLibString;
  }

  /** Fills the files list and selects the shown library. */
  public void updateFilesList()
  {
    // Raised so the action events from removeAllItems, addItem and setSelectedItem don't switch
    // libraries.
    updating = true;
    filesCombo.removeAllItems();
    for(Object name: ArchSymbolFilePresenter.getAllSymFileNames()) filesCombo.addItem((String)name);
    if(presenter != null) filesCombo.setSelectedItem(selectedFileName());
    updating = false;
  }

  /** Replaces the symbols list by panels of the given symbols. */
  public void createSymbolPanels(ArrayList<ArchitectureSymbol> symbols)
  {
    // Both lists are cleared so the panels and their symbols stay in the same order, one panel per
    // symbol.
    symbolPanels.clear();
    symbolsPanel.removeAll();
    for(ArchitectureSymbol s: symbols) createAndAddSymbolPanel(s);
  }

  /** Adds a symbol to the symbols list. */
  public void createAndAddSymbolPanel(ArchitectureSymbol symbol)
  {
    SymbolPanel p = new SymbolPanel(symbol);
    symbolPanels.add(p);
    symbolsPanel.add(p);
  }

  /** Shows the current names of the symbols and marks the edited one. */
  public void updateSymbolsList()
  {
    for(SymbolPanel p: symbolPanels)
    {
      p.label.setText(p.symbol.getName() + " (" + p.symbol.getType().name().toLowerCase() + ")");
      // Exactly the panel of the edited symbol gets the blue border; comparison is by identity,
      // not by name.
      p.setBorder(BorderFactory.createLineBorder(p.symbol == editSymbol ? Color.BLUE : Color.LIGHT_GRAY, 2));
    }
    symbolsPanel.revalidate();
    symbolsPanel.repaint();
  }

  /** Sets the symbol drawn and edited in the canvas, null for none. */
  public void setEditSymbol(ArchitectureSymbol symbol)
  {
    editSymbol = symbol;
    modeButtons[0].setSelected(true);
    // With no symbol, only the new-symbol items stay enabled, and only while a library is bound.
    if(symbol != null) symbol.setMode(Modes.SELECT);
    else updateEditMenu(true, presenter != null, false, false, false, false, false, false, false, false);
    updateSymbolsList();
    repaintGraphicsPanel();
    canvas.requestFocusInWindow();
  }

  /** Enables Save when the library has been modified, Close when the second argument is true. */
  public void updateFileMenu(boolean modified, boolean canClose)
  {
    saveItem.setEnabled(modified);
    closeItem.setEnabled(canClose);
  }

  /**
   * Enables the menu items and the mode buttons.
   * @param selectMode the select mode is on
   * @param fileOpen a library is shown: symbols can be created
   * @param symbolEdit a symbol is edited: it can be renamed, duplicated and drawn on
   */
  public void updateEditMenu(boolean selectMode, boolean fileOpen, boolean symbolEdit, boolean canCut, boolean canCopy,
    boolean canPaste, boolean canUp, boolean canDown, boolean canMove, boolean canDelete)
  {
    // The caller's flag counts only together with an actual edited symbol, so a true argument
    // cannot enable drawing commands while none is set.
    boolean edit = symbolEdit && editSymbol != null;
    for(JMenuItem i: newSymbolItems) i.setEnabled(fileOpen);
    renameItem.setEnabled(edit);
    duplicateItem.setEnabled(edit);
    for(AbstractButton b: modeButtons) b.setEnabled(edit);
    cutItem.setEnabled(edit && canCut);
    copyItem.setEnabled(edit && canCopy);
    pasteItem.setEnabled(edit && canPaste);
    higherItem.setEnabled(edit && canUp);
    lowerItem.setEnabled(edit && canDown);
    deleteItem.setEnabled(edit && canDelete);
    // Stored for the arrow key actions, which read this field rather than a menu item state.
    this.canMove = edit && canMove;
  }

  /** Shows the properties of the edited symbol. */
  public void setDefaultPropertiesPanel()
  {
    // Set for consistency with the other fill methods, though plain setText calls fire no action
    // events.
    updating = true;
    boolean on = editSymbol != null;
    symbolLabel.setText(on ? "Symbol " + editSymbol.getName() : "No symbol selected");
    widthField.setText(on ? Integer.toString(editSymbol.getWidth()) : "");
    heightField.setText(on ? Integer.toString(editSymbol.getHeight()) : "");
    widthField.setEnabled(on);
    heightField.setEnabled(on);
    propertiesCards.show(propertiesPanel, "default");
    updating = false;
  }

  /** Shows the properties of the selected text. */
  public void setTextPropertiesPanel(Dimension symbolSize, String text, boolean hasCompName, boolean hasPartName, boolean hasFailureMode,
    boolean hasFailFunction, float textSize, boolean vertical, GraphDraw$TextAlign align, Font font)
  {
    updating = true;
    textField.setText(text);
    textSizeField.setText(Float.toString(textSize));
    // This selection fires the align combo's listener; the updating flag set above keeps it from
    // writing back to the symbol.
    alignCombo.setSelectedItem(align);
    verticalBox.setSelected(vertical);
    // With, for example, a 40 x 30 symbol and no placeholder flags set, the label ends in
    // "Placeholders: none"; each set flag appends its placeholder string instead.
    textInfoLabel.setText("Symbol " + symbolSize.width + " x " + symbolSize.height + ", font " + font.getName() + ". Placeholders"
      + (hasCompName ? " " + ArchitectureSymbol.CompNamePlaceHolder : "") + (hasPartName ? " " + ArchitectureSymbol.CompPartNamePlaceHolder : "")
      + (hasFailureMode ? " " + ArchitectureSymbol.FailureModePlaceHolder : "") + (hasFailFunction ? " " + ArchitectureSymbol.FailFuncPlaceHolder : "")
      + (hasCompName || hasPartName || hasFailureMode || hasFailFunction ? "" : ": none"));
    propertiesCards.show(propertiesPanel, "text");
    updating = false;
  }

  /** Shows the properties of the selected rectangle. */
  public void setRectPropertiesPanel(Dimension symbolSize, Color fill, float strokeWidth, Color stroke)
  {
    setShapePanel("Rectangle", symbolSize, fill, strokeWidth, stroke, true);
  }

  /** Shows the properties of the selected ellipse. */
  public void setEllipsePropertiesPanel(Dimension symbolSize, Color fill, float strokeWidth, Color stroke)
  {
    setShapePanel("Ellipse", symbolSize, fill, strokeWidth, stroke, true);
  }

  /** Shows the properties of the selected polyline. */
  public void setPolylinePropertiesPanel(Dimension symbolSize, float strokeWidth, Color stroke)
  {
    setShapePanel("Line", symbolSize, null, strokeWidth, stroke, false);
  }

  /**
   * canFill hides both fill buttons for polylines, which are called with a null fill.
   */
  private void setShapePanel(String kind, Dimension symbolSize, Color fill, float strokeWidth, Color stroke, boolean canFill)
  {
    fillColor = fill;
    strokeColor = stroke;
    shapeInfoLabel.setText(kind + " (symbol " + symbolSize.width + " x " + symbolSize.height + ")");
    fillButton.setVisible(canFill);
    noFillButton.setVisible(canFill);
    // A null fill clears the button's own background, so no fill shows as the default button look.
    fillButton.setBackground(fill);
    strokeButton.setForeground(stroke);
    strokeWidthField.setText(Float.toString(strokeWidth));
    propertiesCards.show(propertiesPanel, "shape");
  }

  /** Repaints the canvas and the symbol previews. */
  public void repaintGraphicsPanel()
  {
    canvas.revalidate();
    canvas.repaint();
    symbolsPanel.repaint();
  }

  /** @param cursor the mouse cursor of the canvas */
  public void setMouseCursor(Cursor cursor)
  {
    canvas.setCursor(cursor);
  }

  /** The drawing area: the edited symbol, zoomed, on a grid; forwards the mouse in symbol coordinates. */
  final class DrawingPanel extends JPanel
  {
    DrawingPanel()
    {
      setBackground(Color.WHITE);
      setFocusable(true);
      MouseAdapter m = new MouseAdapter()
      {
        @Override public void mousePressed(MouseEvent e) { requestFocusInWindow(); if(editSymbol != null) editSymbol.editorMousePressed(e, toSymbol(e)); }
        @Override public void mouseReleased(MouseEvent e) { if(editSymbol != null) editSymbol.editorMouseReleased(e, toSymbol(e)); }
        @Override public void mouseClicked(MouseEvent e) { if(editSymbol != null) editSymbol.editorMouseClicked(e, toSymbol(e)); }
        @Override public void mouseMoved(MouseEvent e) { if(editSymbol != null) editSymbol.editorMouseMoved(toSymbol(e)); }
        @Override public void mouseDragged(MouseEvent e) { if(editSymbol != null) editSymbol.editorMouseDragged(toSymbol(e)); }
      };
      addMouseListener(m);
      addMouseMotionListener(m);
    }

    /** @return the mouse position in symbol coordinates */
    Point toSymbol(MouseEvent e)
    {
      // Divides by the zoom, rounds, then removes the origin: with ZOOM 4 and ORIGIN 40, mouse x
      // 170 gives round(42.5) = 43, minus 40 = 3; points left of or above the origin come out
      // negative.
      return new Point(Math.round(e.getX() / (float)ZOOM) - ORIGIN.x, Math.round(e.getY() / (float)ZOOM) - ORIGIN.y);
    }

    @Override public Dimension getPreferredSize()
    {
      // The origin is added as a margin on both sides: for a symbol whose maxima are (30, 20) the
      // panel asks for (30+80)*4 by (20+80)*4 = 440 by 400 pixels.
      Point max = editSymbol == null ? new Point(0, 0) : editSymbol.getMaxXY();
      return new Dimension((max.x + 2 * ORIGIN.x) * ZOOM, (max.y + 2 * ORIGIN.y) * ZOOM);
    }

    @Override protected void paintComponent(Graphics g)
    {
      super.paintComponent(g);
      if(editSymbol == null) return;
      // Drawing is done on a copy so the scale and stroke set here do not leak into the graphics
      // Swing reuses for other painting.
      Graphics2D g2 = (Graphics2D)g.create();
      g2.scale(ZOOM, ZOOM);
      g2.setColor(Color.LIGHT_GRAY);
      // Dots every 10 units start at ORIGIN % 10, which puts one dot on the origin itself; the
      // loops stop at the visible size divided by the zoom.
      for(int x = ORIGIN.x % 10; x < getWidth() / ZOOM; x += 10)
        for(int y = ORIGIN.y % 10; y < getHeight() / ZOOM; y += 10) g2.fillRect(x, y, 1, 1);
      // A thin dashed stroke outlines the symbol's width and height, as distinct from the symbol's
      // own drawing.
      g2.setStroke(new BasicStroke(0.25f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 1f }, 0f));
      g2.drawRect(ORIGIN.x, ORIGIN.y, editSymbol.getWidth(), editSymbol.getHeight()); //symbol size
      // The symbol draws through GraphDraw, so its graphics must be set to this scaled copy before
      // every draw call.
      GraphDraw.setGraphics(g2);
      // A new Point is passed each time so the drawing code never receives the shared ORIGIN
      // constant itself.
      editSymbol.drawGenericSymbol(new Point(ORIGIN), 0);
      g2.dispose();
    }
  }

  /** One symbol of the symbols list: its preview and name. A click edits it. */
  final class SymbolPanel extends JPanel
  {
    final ArchitectureSymbol symbol;
    final JLabel label = new JLabel();

    SymbolPanel(ArchitectureSymbol symbol)
    {
      this.symbol = symbol;
      setLayout(new BorderLayout());
      add(label, BorderLayout.SOUTH);
      // Reserves an empty 120 by 80 area in the centre, where paintComponent draws the preview.
      add(Box.createRigidArea(new Dimension(120, 80)));
      // Caps the height so the vertical BoxLayout doesn't stretch the panels to fill the list,
      // while the width may still grow.
      setMaximumSize(new Dimension(Short.MAX_VALUE, 110));
      setBackground(Color.WHITE);
      addMouseListener(new MouseAdapter()
      {
        // Activates the symbol by its name through the presenter, which then decides what the
        // canvas shows.
        @Override public void mouseClicked(MouseEvent e) { presenter.setActiveSymbol(symbol.getName()); }
      });
    }

    @Override protected void paintComponent(Graphics g)
    {
      super.paintComponent(g);
      Graphics2D g2 = (Graphics2D)g.create();
      GraphDraw.setGraphics(g2);
      // The preview is drawn without zoom at PREVIEW_ORIGIN, over the reserved area and above the
      // name label.
      symbol.drawGenericSymbol(new Point(PREVIEW_ORIGIN), 0);
      g2.dispose();
    }
  }
}
