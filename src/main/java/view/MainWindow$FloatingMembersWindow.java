/*
 * Builds a floating dialog that holds a MemberTabbedPane and gives it keyboard shortcuts. Each
 * shortcut is a JMenuItem accelerator in a menu bar shrunk to one pixel, so the keys work while no
 * menu is visibly shown. A listener either calls a static Presenter method, forwards to the active
 * member presenter after checking that one exists, or passes the event to a handler on the owning
 * MainWindow. The dialog does not close by itself; close requests go to the window listener that
 * the constructor registers last.
 */
package view;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import presenter.Presenter;

class MainWindow$FloatingMembersWindow extends JDialog {
	/**
	 * Menu which handles the user actions
	 */
	JMenu actionMenu;
	/**
	 * Each item only carries one accelerator and its listener; no item is given text, and the menu
	 * that holds them is kept at one pixel.
	 */
	JMenuItem saveMenuItem;
	JMenuItem undoMenuItem;
	JMenuItem redoMenuItem;
	JMenuItem newMenuItem;
	JMenuItem ctrlBMenuItem;
	JMenuItem ctrlBMenuItem2;
	JMenuItem ctrlGMenuItem;
	JMenuItem ctrlBMenuItem3;
	JMenuItem ctrlGMenuItem2;
	JMenuItem ctrlBMenuItem4;
	JMenuItem ctrlGMenuItem3;
	JMenuItem deleteMenuItem;
	JMenuItem ctrlDeleteMenuItem;
	JMenuItem cutMenuItem;
	JMenuItem copyMenuItem;
	JMenuItem pasteMenuItem;
	JMenuItem pasteMenuItem2;
	JMenuItem ctrlWMenuItem;
	JMenuItem leftMenuItem;
	JMenuItem rightMenuItem;
	JMenuItem upMenuItem;
	JMenuItem downMenuItem;
	JMenuItem ctrlNMenuItem;
	private JMenuItem refreshMenuItem;
	JMenuItem altCMenuItem;
	
	/**
	 * Created near the end of the constructor with this dialog as its argument, and final, so one
	 * pane lasts for the dialog's lifetime.
	 */
	final MemberTabbedPane memberTabbedPane;
	/**
	 * Receives the Shift+arrow, Ctrl+N and Alt+C actions, whose listeners read this field when
	 * they fire.
	 */
	final MainWindow mainWindow;
		
	MainWindow$FloatingMembersWindow(MainWindow mainWindow, JFrame parentFrame) {
		// The frame passed to super becomes the dialog's owner.
		super(parentFrame);
		this.mainWindow = mainWindow;
				
		// Every item is created before any is configured; each block below only sets an
		// accelerator and a listener, then adds the item to actionMenu.
		actionMenu = new JMenu();
		saveMenuItem = new JMenuItem();
		undoMenuItem = new JMenuItem();
		redoMenuItem = new JMenuItem();
		newMenuItem = new JMenuItem();
		ctrlBMenuItem = new JMenuItem();
		ctrlBMenuItem2 = new JMenuItem();
		ctrlGMenuItem = new JMenuItem();
		ctrlBMenuItem3 = new JMenuItem();
		ctrlGMenuItem2 = new JMenuItem();
		ctrlBMenuItem4 = new JMenuItem();
		ctrlGMenuItem3 = new JMenuItem();
		deleteMenuItem = new JMenuItem();
		ctrlDeleteMenuItem = new JMenuItem();
		cutMenuItem = new JMenuItem();
		copyMenuItem = new JMenuItem();
		pasteMenuItem = new JMenuItem();
		pasteMenuItem2 = new JMenuItem();
		ctrlWMenuItem = new JMenuItem();
		leftMenuItem = new JMenuItem();
		rightMenuItem = new JMenuItem();
		upMenuItem = new JMenuItem();
		downMenuItem = new JMenuItem();
		ctrlNMenuItem = new JMenuItem();
		refreshMenuItem = new JMenuItem();
		altCMenuItem = new JMenuItem();

		//======== this ========
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// This minimum sets the dialog's first size, because pack() runs before the tabbed pane is
		// added and would otherwise size the window from the tiny menu bar alone.
		setMinimumSize(new Dimension(640, 480));

		//---- saveMenuItem ----
		saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
		InputEvent.CTRL_MASK));
		// Ctrl+S, Ctrl+Z and Ctrl+Y call static Presenter methods directly, with no
		// active-presenter check, so they run even when no member presenter is active.
		saveMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Presenter.requestOpeningSaveProjectDialog();

			}
		});
		actionMenu.add(saveMenuItem);

		//---- undoMenuItem ----
		undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
		InputEvent.CTRL_MASK));
		undoMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Presenter.backButtonPressed();
			}
		});
		actionMenu.add(undoMenuItem);

		//---- redoMenuItem ----
		redoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
		InputEvent.CTRL_MASK));
		redoMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Presenter.forwardButtonPressed();
			}
		});
		actionMenu.add(redoMenuItem);

		//---- newMenuItem ----
		newMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
		InputEvent.CTRL_DOWN_MASK));
		newMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Items that target a member presenter do nothing when getActivePresenter returns
				// null.
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().newButtonPressed();
			}
		});
		actionMenu.add(newMenuItem);

		//---- ctrlBMenuItem ----
		ctrlBMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,
		InputEvent.CTRL_DOWN_MASK));
		ctrlBMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().graphButtonPressed();
			}
		});
		actionMenu.add(ctrlBMenuItem);

		//---- ctrlBMenuItem2 ----
		ctrlBMenuItem2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,
		InputEvent.CTRL_DOWN_MASK));
		ctrlBMenuItem2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().graphButtonPressed();
			}
		});
		actionMenu.add(ctrlBMenuItem2);

		//---- ctrlGMenuItem ----
		ctrlGMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G,
		InputEvent.CTRL_DOWN_MASK));
		ctrlGMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().groupButtonPressed();
			}
		});
		actionMenu.add(ctrlGMenuItem);

		//---- ctrlBMenuItem3 ----
		ctrlBMenuItem3.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,
		InputEvent.CTRL_DOWN_MASK));
		ctrlBMenuItem3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().addingNewButtonPressed();
			}
		});
		actionMenu.add(ctrlBMenuItem3);

		//---- ctrlGMenuItem2 ----
		ctrlGMenuItem2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G,
		InputEvent.CTRL_DOWN_MASK));
		ctrlGMenuItem2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().addingNewButtonPressed();
			}
		});
		actionMenu.add(ctrlGMenuItem2);

		//---- ctrlBMenuItem4 ----
		ctrlBMenuItem4.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,
		InputEvent.CTRL_DOWN_MASK));
		ctrlBMenuItem4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().graphButtonPressed();
			}
		});
		actionMenu.add(ctrlBMenuItem4);

		//---- ctrlGMenuItem3 ----
		ctrlGMenuItem3.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G,
		InputEvent.CTRL_DOWN_MASK));
		ctrlGMenuItem3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().groupButtonPressed();
			}
		});
		actionMenu.add(ctrlGMenuItem3);

		//---- deleteMenuItem ----
		deleteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
		0));
		// Delete alone and Ctrl+Delete both lead to the same deleteButtonPressed call.
		deleteMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().deleteButtonPressed();
			}
		});
		actionMenu.add(deleteMenuItem);

		//---- ctrlDeleteMenuItem ----
		ctrlDeleteMenuItem.setAccelerator(KeyStroke.getKeyStroke(
		KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK));
		ctrlDeleteMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().deleteButtonPressed();
			}
		});
		actionMenu.add(ctrlDeleteMenuItem);

		//---- cutMenuItem ----
		cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
		InputEvent.CTRL_DOWN_MASK));
		cutMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cut reuses the copy action and passes true; the copy item below calls the form
				// that takes no argument.
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().copyButtonPressed(true);
			}
		});
		actionMenu.add(cutMenuItem);

		//---- copyMenuItem ----
		copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
		InputEvent.CTRL_DOWN_MASK));
		copyMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().copyButtonPressed();
			}
		});
		actionMenu.add(copyMenuItem);

		//---- pasteMenuItem ----
		pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
		InputEvent.CTRL_DOWN_MASK));
		pasteMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().pasteButtonPressed();
			}
		});
		actionMenu.add(pasteMenuItem);

		//---- pasteMenuItem2 ----
		pasteMenuItem2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
		InputEvent.CTRL_DOWN_MASK));
		pasteMenuItem2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().pasteButtonPressed();
			}
		});
		actionMenu.add(pasteMenuItem2);

		//---- ctrlWMenuItem ----
		ctrlWMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
		InputEvent.CTRL_DOWN_MASK));
		ctrlWMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ctrl+W triggers the same groupButtonPressed call as the Ctrl+G items.
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().groupButtonPressed();
			}
		});
		actionMenu.add(ctrlWMenuItem);

		//---- leftMenuItem ----
		leftMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
		InputEvent.SHIFT_DOWN_MASK));
		// The Shift+arrow items pass the menu event unchanged to MainWindow's matching handler.
		leftMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainWindow.leftMenuActionPerformed(e);
			}
		});
		actionMenu.add(leftMenuItem);

		//---- rightMenuItem ----
		rightMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
		InputEvent.SHIFT_DOWN_MASK));
		rightMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainWindow.rightMenuActionPerformed(e);
			}
		});
		actionMenu.add(rightMenuItem);

		//---- upMenuItem ----
		upMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
		InputEvent.SHIFT_DOWN_MASK));
		upMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainWindow.upMenuActionPerformed(e);
			}
		});
		actionMenu.add(upMenuItem);

		//---- downMenuItem ----
		downMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
		InputEvent.SHIFT_DOWN_MASK));
		downMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainWindow.downMenuActionPerformed(e);
			}
		});
		actionMenu.add(downMenuItem);

		//---- ctrlNMenuItem ----
		ctrlNMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
		InputEvent.CTRL_DOWN_MASK));
		ctrlNMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Unlike newMenuItem, which goes to the active presenter, this item sends its
				// Ctrl+N event to MainWindow.newMenuActionPerformed.
				mainWindow.newMenuActionPerformed(e);
			}
		});
		actionMenu.add(ctrlNMenuItem);

		//---- refreshMenuItem ----
		refreshMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
		InputEvent.CTRL_DOWN_MASK));
		refreshMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ctrl+R calls refreshView on the active presenter.
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().refreshView();
			}
		});
		actionMenu.add(refreshMenuItem);

		//---- altCMenuItem ----
		altCMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
		InputEvent.ALT_DOWN_MASK));
		altCMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Alt+C goes to MainWindow.copyButtonPressedAll, not to the active presenter's
				// copy.
				mainWindow.copyButtonPressedAll(e);
			}
		});
		actionMenu.add(altCMenuItem);

		// hide the menubar (has the desired side effect of removing the underlines under the menuitem while leaving the accelerators functional
		JMenuBar windowMenuBar = new JMenuBar();
		windowMenuBar.add(actionMenu);
		setJMenuBar(windowMenuBar);
		// The root pane lays out its menu bar from the preferred size, so setPreferredSize is what
		// keeps the bar one pixel tall; the other size calls keep the remaining size queries
		// consistent with it.
		windowMenuBar.setSize(1, 1);
		windowMenuBar.setMinimumSize(new Dimension(1, 1));
		windowMenuBar.setMaximumSize(new Dimension(1, 1));
		windowMenuBar.setPreferredSize(new Dimension(1,1));
		windowMenuBar.setEnabled(true); //Enabled in order to redirect all the keystrokes... 

		// At this point the content pane is still empty, so the 640 by 480 minimum decides the
		// size.
		pack();
		// The icon is looked up relative to MainWindow's package; when the resource is missing,
		// the dialog keeps the default icon.
		URL myIconURL = MainWindow.class.getResource("resources/ffticon.png");
		if (myIconURL != null) {
			ImageIcon myIcon = new ImageIcon(myIconURL);
			setIconImage(myIcon.getImage());
		}
		memberTabbedPane = new MemberTabbedPane(this);
		// With NO_EXCLUDE, a modal dialog blocks this window just as it blocks other windows.
		setModalExclusionType(Dialog.ModalExclusionType.NO_EXCLUDE);
		getContentPane().add(memberTabbedPane);

		// The default close operation is DO_NOTHING_ON_CLOSE, so this handler decides what a
		// user's close request does.
		addWindowListener(new MainWindow$FloatingMembersWindow$WindowEventHandler(this));
	}
}
