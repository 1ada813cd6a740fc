/*
 * Side panel that shows three edge-visibility check boxes and a properties button for a Markov
 * model presenter. Each check box passes its new value straight to the current MarkovPresenter.
 * updateDisplayedProperties reads the values back when a member is shown, and hides the panel for
 * presenters of any other type. The presenter field is the shared state: the last Markov presenter
 * stored there receives every later check box and button event.
 */
package view;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import presenter.MarkovPresenter;
import presenter.ProjectMemberPresenter;

public class MarkovPropertiesPanel extends IMemberSpecificPanel {

	private JPanel propertiesPanel;
	JCheckBox showNoForwardCheckBox;
	JCheckBox showNoRestorationCheckBox;
	JCheckBox commonCauseCheckBox;
	    	
	/**
	 * Replaced by updateDisplayedProperties whenever a Markov presenter is shown, and the
	 * listeners read it at event time, so they target the most recent one.
	 */
	MarkovPresenter presenter;
	private javax.swing.JButton mmPropertiesButton;
	
	/**
	 * Creates new form MarkovPropertiesPanel
	 * @param presenter is the presenter whose presentation settings are shown.
	 */
	public MarkovPropertiesPanel(MarkovPresenter presenter) {
		// Assigned before initComponents, so the field is set before any listener exists.
		this.presenter=presenter;
		
	    initComponents();
	}	
	
	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("deprecation")
	private void initComponents() {

		
		// A new GridBagConstraints is built for each check box, so no setting from one row carries
		// over to the next.
		java.awt.GridBagConstraints gridBagConstraints;
		new ButtonGroup();
		propertiesPanel = new javax.swing.JPanel();
		showNoForwardCheckBox = new javax.swing.JCheckBox();
		showNoRestorationCheckBox = new javax.swing.JCheckBox();
		commonCauseCheckBox = new javax.swing.JCheckBox();
		mmPropertiesButton = new javax.swing.JButton();
		
		setName("Form"); // NOI18N
		setRequestFocusEnabled(false);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		propertiesPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Presentation Properties"));
		propertiesPanel.setName("markovPresentationProperties"); // NOI18N
		propertiesPanel.setLayout(new java.awt.GridBagLayout());
		
		// All three boxes start selected; they show the presenter's real values only after
		// updateDisplayedProperties runs.
		showNoForwardCheckBox.setSelected(true);
		showNoForwardCheckBox.setText("Show edges without forward part");
		showNoForwardCheckBox.setName("showNoForwardCheckbox"); // NOI18N
		showNoForwardCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showNoForwardCheckBoxActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		// gridy sets the visual order: the restoration box, added later, sits in row 0 above this
		// forward box in row 1.
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		propertiesPanel.add(showNoForwardCheckBox, gridBagConstraints);
		
		showNoRestorationCheckBox.setSelected(true);
		showNoRestorationCheckBox.setText("Show edges without restoration part");
		showNoRestorationCheckBox.setName("showNoReturnCheckbox"); // NOI18N
		showNoRestorationCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showNoRestorationCheckBoxActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		propertiesPanel.add(showNoRestorationCheckBox, gridBagConstraints);
		
		commonCauseCheckBox.setSelected(true);
		commonCauseCheckBox.setText("Show common cause edges");
		commonCauseCheckBox.setName("showCommonCauseTransitionsCheckbox"); // NOI18N
		commonCauseCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				commonCauseCheckBoxActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		// RELATIVE makes the common cause box the next-to-last cell of its column.
		gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;		
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		propertiesPanel.add(commonCauseCheckBox, gridBagConstraints);		
		
		add(propertiesPanel);
		// Only the button text comes from the view/Bundle resource bundle; the check box labels
		// and the border title are fixed English strings.
		java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("view/Bundle"); // NOI18N
		mmPropertiesButton.setText(bundle.getString("MarkovPropertiesPanel.showMMPropertiesButton.text")); // NOI18N
		mmPropertiesButton.setAlignmentX(0.5F);
		mmPropertiesButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		// The box layout can stretch the button up to 1000 pixels wide but never above 23 high,
		// and an alignment of 0.5 centres it under the properties box.
		mmPropertiesButton.setMaximumSize(new java.awt.Dimension(1000, 23));
		mmPropertiesButton.setName("showMMPropertiesButton");
		mmPropertiesButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mmPropertiesButtonActionPerformed(evt);
			}
		});
		add(mmPropertiesButton);
	}

	// The check boxes do not change the view themselves; they pass the
	// new settings on to the MarkovPresenter.

	private void showNoForwardCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
		presenter.setShowNoForward(showNoForwardCheckBox.isSelected());
	}
	
	private void showNoRestorationCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
		presenter.setShowNoRestoration(showNoRestorationCheckBox.isSelected());
	}
	
	private void commonCauseCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
		presenter.setShowCommonCauseTransitions(commonCauseCheckBox.isSelected());
	}
	
	/**
	 * Shows the presentation settings of the given presenter, or hides this
	 * panel if the presenter is not a MarkovPresenter.
	 * @param mPresenter is the presenter whose settings are displayed.
	 */
	@Override
	public void updateDisplayedProperties(ProjectMemberPresenter mPresenter) {
                
		// A presenter of another type, or null (instanceof is false for null), hides the panel and
		// leaves the previous presenter in the field.
		if (!(mPresenter instanceof MarkovPresenter)){
		    setVisible(false);
		    return;
		}
		// Stored before the boxes are updated, so later check box and button events reach this
		// presenter.
		presenter=(MarkovPresenter)mPresenter;
		// setSelected fires no ActionEvent, so loading the values here sends nothing back to the
		// presenter through the listeners.
		showNoForwardCheckBox.setEnabled(true);
		showNoForwardCheckBox.setSelected(presenter.isShowNoForward());
		showNoRestorationCheckBox.setEnabled(true);
		showNoRestorationCheckBox.setSelected(presenter.isShowNoRestoration());
		commonCauseCheckBox.setEnabled(true);
		commonCauseCheckBox.setSelected(presenter.isShowCommonCauseTransitions());
		// The panel is made visible only after all three boxes hold this presenter's values.
		setVisible(true);
	}    

	private void mmPropertiesButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Reaches the presenter given at construction, or the one most recently accepted by
		// updateDisplayedProperties.
		presenter.mmPropertiesButtonPressed();
	}  
}
