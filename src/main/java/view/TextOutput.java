package view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * This class represents the text area that is responsible for feedback to the user.
 */
public class TextOutput extends JPanel {
	/**
	 * Kind of a message; it sets the colour the message is shown in.
	 */
	public enum TextCategories {
		Error, Warning, Hint, Info
	}

	/**
	 * All state is static, so every TextOutput shares one pane and one message list. A component
	 * has only one parent, so the pane ends up in the last instance created.
	 */
	private static final JTextPane textPane = new JTextPane();
	private static final StyledDocument document = textPane.getStyledDocument();
	private static final Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
	private static final Style errorStyle = document.addStyle("Error", defaultStyle);
	private static final Style warningStyle = document.addStyle("Warning", defaultStyle);
	private static final Style hintStyle = document.addStyle("Hint", defaultStyle);
	private static final Style infoStyle = document.addStyle("Info", defaultStyle);
	static {
		StyleConstants.setForeground(errorStyle, Color.RED);
		StyleConstants.setForeground(warningStyle, Color.RED);
		StyleConstants.setForeground(hintStyle, Color.BLUE);
		StyleConstants.setForeground(infoStyle, Color.BLACK);
	}
	static int errorCount = 0;
	static int warningCount = 0;
	static int hintCount = 0;
	private static int infoCount = 0;
	
	/**
	 * Parallel lists: index i of messages and of messageCategories describe the same message.
	 */
	private static final ArrayList<String> messages = new ArrayList<String>();
	private static final ArrayList<TextCategories> messageCategories = new ArrayList<TextCategories>();
	
	/**
	 * Creates new form TextOutput
	 */
	public TextOutput() {
		initComponents();
		
	}
	
	@Override
	public Dimension getPreferredSize(){
		return new Dimension(textPane.getPreferredSize());
	}
	
	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		
		setEnabled(false);
		setMinimumSize(new java.awt.Dimension(100, 25));
		setName("Form"); // NOI18N
		setPreferredSize(new java.awt.Dimension(100, 25));
		setFocusable(false);
		setLayout(new GridLayout(1, 0));
		textPane.setName("outputTextPane"); // NOI18N
		textPane.setFocusable(false);
		add(textPane);
	}
	
	/**
	 * Resets the text, both lists and all counters together, so indices and counts stay
	 * consistent.
	 */
	static void clear() {
		messages.clear();
		messageCategories.clear();
		textPane.setText("");
		errorCount = 0;
		warningCount = 0;
		hintCount = 0;
		infoCount = 0;
	}
	
	/**
	 * This method inserts text to the text area.
	 * @param text is the text to be inserted.
	 * @param category is the definition of what type of text that is inserted
	 * with "text".
	 */
	public static void addText(String text, TextCategories category) {
		// null and empty text are dropped without being counted or stored.
		if (text == null) {
			return;
		}
		if (text.isEmpty()) {
			return;
		}
		Style attributeSet = null;
		// A null category throws NullPointerException here, before anything is inserted.
		switch (category) {
			case Error:
				attributeSet = errorStyle;
				errorCount++;
				break;
			case Warning:
				attributeSet = warningStyle;
				warningCount++;
				break;
			case Hint:
				attributeSet = hintStyle;
				hintCount++;
				break;
			case Info:
				attributeSet = infoStyle;
				infoCount++;
			default:
				//Do nothing...
		}
		try {
			// Text and newline use the same style, so each message takes one line. The lists grow
			// only if both inserts succeed.
			document.insertString(document.getLength(), text, attributeSet);
			document.insertString(document.getLength(), "\n", attributeSet);
			
			messages.add(text);
			messageCategories.add(category);
		} catch (BadLocationException e) {
		}
		
		// Keeps the most recent message in view.
		textPane.setCaretPosition(document.getLength());
	}
	
	/**
	 * This method inserts text to the text area, only if the string does not
	 * already exist.
	 * @param text is the text to be inserted.
	 * @param category is the definition of what type of text that is inserted
	 * with "text".
	 */
	public static void addTextIfNew(String text, TextCategories category) {
		// Exact, case-sensitive match against any earlier message, whatever its category.
		for (String message : messages) {
			if (message.equals(text)) {
				return;
			}
		}
		addText(text, category);
	}
	
	/**
	 * Returns the message with the given index.
	 * @param index is the index of the message.
	 * @return the message, or null if the index is out of range.
	 */
	public static String getString(int index) {
		if (index < 0 || index >= messages.size()) {
			return null;
		}
		return messages.get(index);
	}
	
	/**
	 * Returns the category of the message with the given index.
	 * @param index is the index of the message.
	 * @return the category, or null if the index is out of range.
	 */
	public static TextCategories getTextCat(int index) {
		if (index < 0 || index >= messageCategories.size()) {
			return null;
		}
		return messageCategories.get(index);
	}
	
	/**
	 * Scans the stored categories rather than reading errorCount.
	 */
	public static boolean containsErrorMessage() {
		for (TextCategories category : messageCategories) {
			if (category == TextCategories.Error) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean containsWarningMessage() {
		for (TextCategories category : messageCategories) {
			if (category == TextCategories.Warning) {
				return true;
			}
		}
		return false;
	}
}
