/*
 * A modal stack-calculator dialog that builds a LogicFailFunction tree in postfix order and stores
 * it either as the whole architecture's failure function or as one Output's. Each input button
 * hands the shared inputs, inputButtons and functionStack lists to
 * CanvasInputFailFunctionDialog.inputActionPerformed. The AND, OR, NOT and COMBINATION buttons pop
 * operands from functionStack and push one combined node. OK validates only the top of the stack
 * with checkFunction and passes it to architecturePresenter.setFailFunction. The output field
 * selects the mode: null means architecture mode and also picks the text form passed to toString.
 */
package presenter;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import model.architecture.CArchComponent;
import model.architecture.CArchitecture;
import model.architecture.Input;
import model.architecture.LogicFailFunction;
import model.architecture.Output;
import view.MainWindow;

/**
 * Provides a stack calculator to edit the failure functions of Outputs and of the whole architecture.
 */
public class ArchFailureFunctionDialog extends JDialog
{
  /**
   * Receives the finished function through setFailFunction when OK is pressed; in architecture
   * mode its model is also read as a CArchitecture.
   */
  final ArchitecturePresenter architecturePresenter;
  
  /**
   * Output to whose failure function this dialog corresponds.
   * {@code null} if this dialog shows the total Architecture failure function.
   */
  final Output output;
  
  /** Inputs which can be used as function elements. */
  final ArrayList inputs;
  /**
   * Filled in the same order as inputs, so index i in both lists always refers to the same input;
   * both lists go to the shared input handler.
   */
  final ArrayList inputButtons;
  
  /**
   * Stack for Combinational Logic function.
   */
  final ArrayList<LogicFailFunction> functionStack = new ArrayList<>();
  
  /** The Help frame, created on first use. */
  ArchFailureFunctionDialog.HelpFrame helpFrame = null;
  
  /**
   * Creates for editing the failure function of the whole architecture.
   * @param m The Mainwindow as parent frame.
   * @param arcpre The architecture to work on.
   */
  public ArchFailureFunctionDialog(final Frame m, final ArchitecturePresenter arcpre)
  {
    // super(m) alone would give a non-modal dialog, but initComponents calls setModal(true), so
    // both constructors end up modal.
    super(m);
    super.setTitle("Architecture Failure Function");
    architecturePresenter = arcpre;
    // A null output marks architecture mode; okButtonActionPerformed and every toString call test
    // for it.
    output = null;
    
    inputs = new ArrayList<>();
    inputButtons = new ArrayList<>();
    
    // Must run before functionLabel or inputPanel is used, because those components are only
    // created in initComponents.
    initComponents();    
    
    String f;
    CArchitecture arch;
    
    // Assumes the presenter's model is a CArchitecture; any other model type throws
    // ClassCastException here.
    arch = (CArchitecture)architecturePresenter.model;
    // The label starts with the stored function text, but functionStack starts empty, so pressing
    // OK before any edit closes the dialog and leaves the stored function unchanged.
    if((f = arch.getActorsFailFunctionString()) != null) functionLabel.setText(f);
    else functionLabel.setText("");
    
    for(int i=0; i<arch.getNComponents(); i++)
    {
      // Only ACTOR components can supply inputs in architecture mode.
      if(arch.getComponent(i).getType() == CArchComponent.ComponentClasses.ACTOR)
      {
        CArchComponent C;
        Input IP;
        JButton b;
        
        C = arch.getComponent(i);
        // Actors with zero inputs or with more than one input get no button and are skipped
        // without a message; the single input is labelled with the component name.
        if(C.getNinputs() == 1)
        {
          IP = arch.getComponent(i).getInput(0);
          inputs.add(IP);
          b = new JButton();
          inputButtons.add(b);
          b.setText(C.getName());
          b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              // Every input button calls the same static handler with the shared lists, the stack
              // and this dialog; the handler can only tell which button fired from the event e.
              CanvasInputFailFunctionDialog.inputActionPerformed(inputs, inputButtons, functionStack, ArchFailureFunctionDialog.this, e);
            } });
          inputPanel.add(b);
        }
      }
    }    
  }
  
  /**
   * Creates for editing the failure function for a single Output.
   * @param showForOutput The Output for which this dialog shall be shown.
   * @param m The Mainwindow as parent frame.
   * @param arcpre The architecture to work on.
   */
  public ArchFailureFunctionDialog(final Frame m, final ArchitecturePresenter arcpre, final Output showForOutput)
  {
    // Modal from the start; the title and the null check on output are the only other differences
    // from architecture mode at this point.
    super(m, true);
    super.setTitle("Output Failure Function");
    architecturePresenter = arcpre;
    output = showForOutput;
    
    inputs = new ArrayList<>();
    inputButtons = new ArrayList<>();
    
    initComponents();
    
    String f;
        
    // showForOutput must not be null; a null value throws NullPointerException on this line.
    if((f = output.getFailFunctionString()) != null) functionLabel.setText(f);
    else functionLabel.setText("");
    
    CArchComponent C;
    Input I;
    JButton b;
    
    C = output.getComponent();
    // Unlike architecture mode, every input of the output's owning component gets a button,
    // labelled with its part name.
    for(int i=0; i<C.getNinputs(); i++)
    {
      I = C.getInput(i);
      inputs.add(I);
      b = new JButton();
      inputButtons.add(b);
      b.setText(I.getPartName());
      b.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          CanvasInputFailFunctionDialog.inputActionPerformed(inputs, inputButtons, functionStack, ArchFailureFunctionDialog.this, e);
        } });
      inputPanel.add(b);
    }
  }
  
  /**
   * Builds four panels stacked along the page axis: the function label and stack view, the input
   * buttons row, the logic buttons and the command buttons.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {
    java.awt.GridBagConstraints gridBagConstraints;

    stackPanel = new javax.swing.JPanel();
    currentFunctionLabel = new javax.swing.JLabel();
    functionLabel = new javax.swing.JLabel();
    stackScrollPane = new javax.swing.JScrollPane();
    stackTextArea = new javax.swing.JTextArea();
    stackLabel = new javax.swing.JLabel();
    inputPanel = new javax.swing.JPanel();
    logicPanel = new javax.swing.JPanel();
    andButton = new javax.swing.JButton();
    orButton = new javax.swing.JButton();
    notButton = new javax.swing.JButton();
    combinationButton = new javax.swing.JButton();
    buttonPanel = new javax.swing.JPanel();
    okButton = new javax.swing.JButton();
    cancelButton = new javax.swing.JButton();
    clearButton = new javax.swing.JButton();
    helpButton = new javax.swing.JButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setMinimumSize(new java.awt.Dimension(600, 300));
    setModal(true);
    // Minimum and preferred size are both fixed at 600 by 300, so pack() opens the dialog at that
    // size.
    setPreferredSize(new java.awt.Dimension(600, 300));
    getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.PAGE_AXIS));

    stackPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Stack / Function"));
    stackPanel.setLayout(new java.awt.GridBagLayout());

    currentFunctionLabel.setBackground(new java.awt.Color(255, 255, 255));
    currentFunctionLabel.setText("Current function:");
    currentFunctionLabel.setMaximumSize(new java.awt.Dimension(2000, 50));
    currentFunctionLabel.setMinimumSize(new java.awt.Dimension(100, 40));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    stackPanel.add(currentFunctionLabel, gridBagConstraints);

    functionLabel.setBackground(new java.awt.Color(255, 255, 255));
    functionLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    functionLabel.setText("Functiontext");
    functionLabel.setMaximumSize(new java.awt.Dimension(2000, 50));
    functionLabel.setMinimumSize(new java.awt.Dimension(100, 40));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    stackPanel.add(functionLabel, gridBagConstraints);

    stackScrollPane.setBorder(null);
    stackScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    stackTextArea.setColumns(50);
    stackTextArea.setRows(8);
    // Disabled and unfocusable, so the user cannot type into the stack view; its text changes only
    // through refreshStackText.
    stackTextArea.setEnabled(false);
    stackTextArea.setFocusable(false);
    stackScrollPane.setViewportView(stackTextArea);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    stackPanel.add(stackScrollPane, gridBagConstraints);

    stackLabel.setBackground(new java.awt.Color(255, 255, 255));
    stackLabel.setText("Stack:");
    stackLabel.setMaximumSize(new java.awt.Dimension(2000, 50));
    stackLabel.setMinimumSize(new java.awt.Dimension(100, 40));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    stackPanel.add(stackLabel, gridBagConstraints);

    getContentPane().add(stackPanel);

    inputPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Inputs"));
    // One row with any number of columns, so the input buttons added later by the constructors
    // share the row width equally.
    inputPanel.setLayout(new java.awt.GridLayout(1, 0));
    getContentPane().add(inputPanel);

    logicPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Logic Functions"));
    logicPanel.setLayout(new java.awt.GridLayout(1, 0, 10, 0));

    andButton.setText("AND");
    andButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        andButtonActionPerformed(evt);
      }
    });
    logicPanel.add(andButton);

    orButton.setText("OR");
    orButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        orButtonActionPerformed(evt);
      }
    });
    logicPanel.add(orButton);

    notButton.setText("NOT");
    notButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        notButtonActionPerformed(evt);
      }
    });
    logicPanel.add(notButton);

    combinationButton.setText("COMBINATION");
    combinationButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        combinationButtonActionPerformed(evt);
      }
    });
    logicPanel.add(combinationButton);

    getContentPane().add(logicPanel);

    buttonPanel.setLayout(new java.awt.GridLayout(1, 0, 10, 0));

    okButton.setText("OK");
    okButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        okButtonActionPerformed(evt);
      }
    });
    buttonPanel.add(okButton);

    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });
    buttonPanel.add(cancelButton);

    clearButton.setText("Clear");
    clearButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        clearButtonActionPerformed(evt);
      }
    });
    buttonPanel.add(clearButton);

    helpButton.setText("Help");
    helpButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        helpButtonActionPerformed(evt);
      }
    });
    buttonPanel.add(helpButton);

    getContentPane().add(buttonPanel);

    pack();
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Pops the last element of the stack (or returns NULL)
   * @return The removed stack element or NULL if the stack was empty.
   */
  final LogicFailFunction popFunction()
  {
    LogicFailFunction f;
    
    // Returns null on an empty stack instead of throwing; every handler checks isEmpty first, so
    // null is never placed into a subfunction list.
    if(functionStack.isEmpty()) return null;
    // The top of the stack is the last list element, so pushing appends and popping removes from
    // the end.
    f = functionStack.get(functionStack.size()-1);
    functionStack.remove(functionStack.size()-1);
    return f;
  }
  
  /**
   * Updates the Text of the stackTextArea to the content of the functionStack.
   */
  final void refreshStackText()
  {
    stackTextArea.setText("");
    // Rewrites the whole view on each call, one element per line with the bottom of the stack
    // first; output == null selects the architecture text form.
    for(LogicFailFunction f: functionStack) { stackTextArea.append(f.toString(output == null)); stackTextArea.append("\n"); }
  }
  
  private void andButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_andButtonActionPerformed
    LogicFailFunction A, B, P;
    
    P = new LogicFailFunction();
    P.function = LogicFailFunction.FailFunctionFunctions.AND;
    // The top element is added first, so subfunctions are in reverse push order: pushing X then Y
    // and pressing AND gives subfunctions [Y, X]. When the stack holds only one element, a blank
    // LogicFailFunction fills the second slot, and checkFunction judges it when OK is pressed.
    if(!functionStack.isEmpty())
    {
      B = popFunction();
      P.subfunctions.add(B);
    }
    if(!functionStack.isEmpty())
    {
      A = popFunction();
      P.subfunctions.add(A);
    }
    else P.subfunctions.add(new LogicFailFunction());
    functionStack.add(P);
    refreshStackText();
    // The label always shows the newest node, which is now on top of the stack.
    functionLabel.setText(P.toString(output == null));
  }//GEN-LAST:event_andButtonActionPerformed

  private void orButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_orButtonActionPerformed
    LogicFailFunction A, B, P;
    
    P = new LogicFailFunction();
    P.function = LogicFailFunction.FailFunctionFunctions.OR;
    // Same operand handling as AND: the top element comes first, and a blank function stands in
    // when only one element is available.
    if(!functionStack.isEmpty())
    {
      B = popFunction();
      P.subfunctions.add(B);
    }
    if(!functionStack.isEmpty())
    {
      A = popFunction();
      P.subfunctions.add(A);
    }
    else P.subfunctions.add(new LogicFailFunction());
    functionStack.add(P);
    refreshStackText();
    functionLabel.setText(P.toString(output == null));
  }//GEN-LAST:event_orButtonActionPerformed

  private void notButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_notButtonActionPerformed
    LogicFailFunction A, P;
    
    P = new LogicFailFunction();
    P.function = LogicFailFunction.FailFunctionFunctions.NOT;
    // NOT takes one operand and uses a blank function when the stack is empty, so it always ends
    // with exactly one subfunction.
    if(!functionStack.isEmpty())
    {
      A = popFunction();
      P.subfunctions.add(A);
    }
    else P.subfunctions.add(new LogicFailFunction());
    functionStack.add(P);
    refreshStackText();
    functionLabel.setText(P.toString(output == null));
  }//GEN-LAST:event_notButtonActionPerformed

  private void combinationButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_combinationButtonActionPerformed
    LogicFailFunction A, B, P;
    int n;
    
    // The user picks n, with 2 as the default; n is stored as the node's selection.
    n = Presenter.inputIntDialog("Enter the Selection of the Combinational Logic",
      "Choose number of combinational outcomes which are selected", 2);
    P = new LogicFailFunction();
    P.function = LogicFailFunction.FailFunctionFunctions.COMBINATION;
    P.selection = n;
    // Pops n elements and then one more after the loop, for n+1 subfunctions in total, with blanks
    // for any missing ones. Example: stack [A, B, C, D] with n = 2 gives subfunctions [D, C, B]
    // and leaves stack [A, P]. If n is 0 or less, the loop does not run and only the final element
    // is taken.
    for(int i=0; i<n; i++)
    {
      if(!functionStack.isEmpty())
      {
        B = popFunction();
        P.subfunctions.add(B);
      }
      else P.subfunctions.add(new LogicFailFunction());
    }
    if(!functionStack.isEmpty())
    {
      A = popFunction();
      P.subfunctions.add(A);
    }
    else P.subfunctions.add(new LogicFailFunction());
    // The combined node replaces its operands on the stack, so it can serve as an operand of a
    // later operation.
    functionStack.add(P);
    refreshStackText();
    functionLabel.setText(P.toString(output == null));
  }//GEN-LAST:event_combinationButtonActionPerformed

  private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
    //Check if everything is allright
    if(functionStack.isEmpty()) { this.dispose(); return; }
    // Only the top of the stack is validated and written; any elements below it are dropped when
    // the dialog is disposed.
    if(functionStack.get(functionStack.size()-1).checkFunction())
    {
      // In architecture mode null is passed as the output argument of setFailFunction.
      if(output == null)
      {
        //Set Architecture Failure function
        if(architecturePresenter.setFailFunction(null, functionStack.get(functionStack.size()-1)))
        {
          Presenter.setStatusText("Architecture Failure Function successfully modified.");
          // The dialog closes only after a successful write; on failure it stays open with the
          // stack intact, so the user can retry or cancel.
          this.dispose();
        }
        else Presenter.setStatusText("Internal error: Could not set Architecture Failure Function.");
      }
      else
      {
        //Set Output failure function
        if(architecturePresenter.setFailFunction(output, functionStack.get(functionStack.size()-1)))
        {
          Presenter.setStatusText("Output Failure Function successfully modified.");
          this.dispose();
        }
        else Presenter.setStatusText("Internal error: Could not set Output Failure Function.");
      }
    }
    else
    {
      // A failed validation keeps the dialog and the stack as they are, so the user can go on
      // building or clear the stack.
      Presenter.debugErrorMessage("Error checking FailFunction.", 1);
      javax.swing.JOptionPane.showMessageDialog(this, "Function is not valid. It cannot be written to the Output.\nFunction not modified.",
              "Function not modified.", JOptionPane.OK_OPTION);
    }
  }//GEN-LAST:event_okButtonActionPerformed

  private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
    // Discards the stack without touching the model; the stored function changes only through OK.
    this.dispose();
  }//GEN-LAST:event_cancelButtonActionPerformed

  private void clearButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearButtonActionPerformed
    // Only the working stack and the label are reset; the stored function stays unchanged until OK
    // writes a new one.
    functionStack.clear();
    refreshStackText();
    functionLabel.setText("");
  }//GEN-LAST:event_clearButtonActionPerformed

  private void helpButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_helpButtonActionPerformed
    // The help frame is created lazily on first use and then reused; closing it disposes it, and
    // setVisible shows it again.
    if(helpFrame == null) helpFrame = new ArchFailureFunctionDialog.HelpFrame(this);
    helpFrame.setVisible(true);
  }//GEN-LAST:event_helpButtonActionPerformed
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton andButton;
  private javax.swing.JButton cancelButton;
  private javax.swing.JButton clearButton;
  private javax.swing.JPanel buttonPanel;
  private javax.swing.JButton combinationButton;
  private javax.swing.JLabel currentFunctionLabel;
  private javax.swing.JLabel functionLabel;
  private javax.swing.JButton helpButton;
  private javax.swing.JPanel inputPanel;
  private javax.swing.JPanel logicPanel;
  private javax.swing.JButton notButton;
  private javax.swing.JButton okButton;
  private javax.swing.JButton orButton;
  private javax.swing.JLabel stackLabel;
  private javax.swing.JPanel stackPanel;
  private javax.swing.JScrollPane stackScrollPane;
  /**
   * Package-private, unlike the other generated components, so code in the same package can reach
   * the stack view.
   */
  javax.swing.JTextArea stackTextArea;
  // End of variables declaration//GEN-END:variables
  
  /**
   * Shows a dialog with the help for this dialog.
   */
  class HelpFrame extends javax.swing.JDialog
  {
    private JEditorPane helpPane;
    private JScrollPane scrollPane = new JScrollPane();

    HelpFrame(final JDialog parent)
    {
      super(parent);
      super.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      super.setTitle("Functional Safety Suite - Failure Function Help");
      helpPane = new JEditorPane();
      helpPane.setEditable(false);
      scrollPane.setViewportView(helpPane);
      // The scroll pane fills the content pane in both directions, starting at 400 by 300 and
      // growing without limit.
      javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(super.getContentPane());
      super.getContentPane().setLayout(jPanel1Layout);
      jPanel1Layout.setHorizontalGroup(
              jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
      );
      jPanel1Layout.setVerticalGroup(
              jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
      );
      helpPane.setContentType("text/html");
      // The icon is resolved relative to this class's package; if it cannot be found, the default
      // icon is kept.
      URL icoURL = ArchFailureFunctionDialog.HelpFrame.class.getResource("resources/ffticon.png");
      if(icoURL != null) super.setIconImage(new ImageIcon(icoURL).getImage());
      // The help page is loaded from disk next to the code location instead of from the classpath;
      // an IOException or URISyntaxException is shown in the main window's status text, and the
      // frame still opens with an empty pane.
      try
      {
        // Goes two levels up from the code source location. Example: code at /app/lib/x.jar gives
        // /app/lib and then /app, so the help file resolves to
        // /app/doc/archFailureFunctionHelp.html.
        File runningDir = new File(ArchFailureFunctionDialog.HelpFrame.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParentFile().getParentFile();
        File helpfile = new File(runningDir, "doc/archFailureFunctionHelp.html");
        String helpurl = helpfile.toURI().toString();
        helpPane.setPage(helpurl);
      }
      catch (IOException | URISyntaxException e) { MainWindow.setStatusText(e.toString()); }
      // pack() applies the GroupLayout default size of 400 by 300 after the page load has been
      // attempted.
      super.pack();
    }
  }
  
}
