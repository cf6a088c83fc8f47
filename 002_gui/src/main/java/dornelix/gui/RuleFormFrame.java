/*
 * Lets the user create or edit one filter rule in a small fixed-size window. For editing, editRule
 * loads the rule from Context.storage into the fields and remembers the parent table and row; for
 * a new rule, the caller can set an account with setAcntId. OK reads the fields into a fresh Rule,
 * saves it through Context.storage, passes the saved rule to the ParentList through updateRow,
 * then stores the window position and disposes the window. Cancel only stores the position and
 * disposes. setParent has to be called before OK is pressed, because OK calls updateRow on that
 * parent.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Rule create/edit form frame
 */
public class RuleFormFrame extends JFrame {
    static final long serialVersionUID = 3;

    /**
     * Key under which Context keeps this form's screen position; the constructor reads it and
     * this_windowClosing writes it.
     */
    private final String WIN_ID = "rule_form";
    private JPanel jContentPane = null;
    private JPanel jPanelCenter = null;
    private JPanel jPanelSouth = null;
    private JLabel jLabelHeader = null;
    private JComboBox jcbHeader = null;
    private JLabel jLabelOperand = null;
    private JComboBox jcbOperand = null;
    private JLabel jLabelValue = null;
    private JTextField jtfValue = null;
    private JLabel jLabelAction = null;
    private JComboBox jcbAction = null;
    private JLabel jLabelParam = null;
    private JButton jButtonOk = null;
    private JButton jButtonCancel = null;
    private ParentList parent = null;
    /**
     * Table and row passed to parent.updateRow after a save. parentRow stays -1 unless editRule
     * was called, and updateRow receives it unchanged.
     */
    private JTable parentTable = null;
    private int parentRow = -1;
    private JLabel jLabelId = null;
    private JTextField jtfId = null;
    /**
     * Account id copied into the saved rule; while it is null, the new rule's acntId is left
     * unset.
     */
    private String acntId = null;
    private JTextField jtfParam = null;

    /**
     * This is the default constructor
     */
    public RuleFormFrame() {
	super();
	initialize();
	this.setLocation(Context.getWindowPosition(WIN_ID));
    }

    /**
     * This method initializes this
     * 
     * @return void
     */
    private void initialize() {
	this.setSize(293, 232);
	// Covers closing through the window frame; OK and Cancel call this_windowClosing themselves,
	// because dispose does not trigger windowClosing.
	this.addWindowListener(new java.awt.event.WindowAdapter() {
	    @Override
	    public void windowClosing(java.awt.event.WindowEvent e) {
		RuleFormFrame.this.this_windowClosing(e);
	    }
	});
	this.setResizable(false);
	this.setContentPane(getJContentPane());
	this.setTitle(Strings.getString("RuleFormFrame.title"));
    }
    
    void this_windowClosing(WindowEvent e) {
	Context.setWindowPosition(WIN_ID, this.getLocation());
    }
    
    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
	// Builds the panel on the first call only, with the fields in the center and the buttons along
	// the bottom edge.
	if (jContentPane == null) {
	    jContentPane = new JPanel();
	    jContentPane.setLayout(new BorderLayout());
	    jContentPane.add(getJPanelCenter(), BorderLayout.CENTER);
	    jContentPane.add(getJPanelSouth(), BorderLayout.SOUTH);
	}
	return jContentPane;
    }
    
    /**
     * Set form parent
     */
    void setParent(ParentList parent) {
	this.parent = parent;
    }

    /**
     * This method initializes jPanelCenter     
     *  
     * @return javax.swing.JPanel        
     */
    private JPanel getJPanelCenter() {
	if (jPanelCenter == null) {
	    jLabelId = new JLabel();
	    jLabelId.setText(Strings.getString("RuleFormFrame.idField"));
	    jLabelId.setHorizontalAlignment(SwingConstants.TRAILING);
	    jLabelId.setPreferredSize(new Dimension(70, 16));
	    jLabelParam = new JLabel();
	    jLabelParam.setText(Strings.getString("RuleFormFrame.paramField"));
	    jLabelParam.setHorizontalAlignment(SwingConstants.TRAILING);
	    jLabelParam.setPreferredSize(new Dimension(70, 16));
	    jLabelAction = new JLabel();
	    jLabelAction.setText(Strings.getString("RuleFormFrame.actionField"));
	    jLabelAction.setHorizontalAlignment(SwingConstants.TRAILING);
	    jLabelAction.setPreferredSize(new Dimension(70, 16));
	    jLabelValue = new JLabel();
	    jLabelValue.setText(Strings.getString("RuleFormFrame.valueField"));
	    jLabelValue.setHorizontalAlignment(SwingConstants.TRAILING);
	    jLabelValue.setPreferredSize(new Dimension(70, 16));
	    jLabelOperand = new JLabel();
	    jLabelOperand.setText(Strings.getString("RuleFormFrame.operandField"));
	    jLabelOperand.setHorizontalAlignment(SwingConstants.TRAILING);
	    jLabelOperand.setPreferredSize(new Dimension(70, 16));
	    jLabelHeader = new JLabel();
	    jLabelHeader.setText(Strings.getString("RuleFormFrame.headerField"));
	    jLabelHeader.setHorizontalAlignment(SwingConstants.TRAILING);
	    jLabelHeader.setPreferredSize(new Dimension(70, 16));
	    jPanelCenter = new JPanel();
	    // Each caption is added directly before its field, in display order.
	    jPanelCenter.add(jLabelId, null);
	    jPanelCenter.add(getJtfId(), null);
	    jPanelCenter.add(jLabelHeader, null);
	    jPanelCenter.add(getJcbHeader(), null);
	    jPanelCenter.add(jLabelOperand, null);
	    jPanelCenter.add(getJcbOperand(), null);
	    jPanelCenter.add(jLabelValue, null);
	    jPanelCenter.add(getJtfValue(), null);
	    jPanelCenter.add(jLabelAction, null);
	    jPanelCenter.add(getJcbAction(), null);
	    jPanelCenter.add(jLabelParam, null);
	    jPanelCenter.add(getJtfParam(), null);
	}
	return jPanelCenter;
    }

    /**
     * This method initializes jPanelSouth	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getJPanelSouth() {
	if (jPanelSouth == null) {
	    jPanelSouth = new JPanel();
	    jPanelSouth.setPreferredSize(new Dimension(10, 40));
	    jPanelSouth.add(getJButtonOk(), null);
	    jPanelSouth.add(getJButtonCancel(), null);
	}
	return jPanelSouth;
    }

    /**
     * This method initializes jcbHeader  
     *  
     * @return javax.swing.JComboBox        
     */
    private JComboBox getJcbHeader() {
	if (jcbHeader == null) {
	    // Editable so the user can type a header name that is not in Rule.headers. getHeader
	    // returns null for such a name, so checkRule never matches that rule.
	    jcbHeader = new JComboBox(Rule.headers);
	    jcbHeader.setEditable(true);
	    jcbHeader.setPreferredSize(new Dimension(200, 20));
	}
	return jcbHeader;
    }

    /**
     * This method initializes jcbOperand       
     *  
     * @return javax.swing.JComboBox        
     */
    private JComboBox getJcbOperand() {
	if (jcbOperand == null) {
	    // The selected index is stored as rule.operand, so the item order must match Rule.operands
	    // and the cases in checkRule.
	    jcbOperand = new JComboBox(Rule.operands);
	    jcbOperand.setPreferredSize(new Dimension(200, 20));
	}
	return jcbOperand;
    }

    /**
     * This method initializes jtfValue 
     *  
     * @return javax.swing.JTextField       
     */
    private JTextField getJtfValue() {
	if (jtfValue == null) {
	    jtfValue = new JTextField();
	    jtfValue.setPreferredSize(new Dimension(200, 20));
	    TextPopup.registerComponent(jtfValue);
	}
	return jtfValue;
    }

    /**
     * This method initializes jcbAction        
     *  
     * @return javax.swing.JComboBox        
     */
    private JComboBox getJcbAction() {
	if (jcbAction == null) {
	    // The selected index becomes rule.action, which lines up with the Rule.ACTION_ constants.
	    jcbAction = new JComboBox(Rule.actions);
	    jcbAction.setPreferredSize(new Dimension(200, 20));
	}
	return jcbAction;
    }

    /**
     * This method initializes jButtonOk        
     *  
     * @return javax.swing.JButton        
     */
    private JButton getJButtonOk() {
	if (jButtonOk == null) {
	    jButtonOk = new JButton();
	    jButtonOk.setText(Strings.getString("okButton"));
	    jButtonOk.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
		    jButtonOk_actionPerformed(e);
		}
	    });
	}
	return jButtonOk;
    }
    
    void jButtonOk_actionPerformed(ActionEvent e) {
	// read params
	Rule rule = new Rule();
	// Every press builds a new Rule from the fields. The id comes from the disabled id field,
	// which only editRule fills.
	rule.id = jtfId.getText();
	// Trimmed because the combo is editable and typed text may carry surrounding spaces.
	rule.header = ((String) jcbHeader.getSelectedItem()).trim();
	rule.operand = jcbOperand.getSelectedIndex();
	rule.value = Context.checkField(jtfValue);
	// A null from Context.checkField ends the handler: nothing is saved and the window stays open.
	if (rule.value == null)
	    return;
	rule.action = jcbAction.getSelectedIndex();
	rule.param = jtfParam.getText().trim();
	if (acntId != null)
	    rule.acntId = acntId;
	
	// The Rule returned by saveRule replaces the local one, so the table row shows what storage
	// returned. Any exception from saving or updating is printed and shown, and the window stays
	// open so the user can try again.
	try {
	    // save
	    rule = Context.storage.saveRule(rule);
	    parent.updateRow(parentTable, parentRow, rule);
	    // The position is stored before dispose, because this path does not go through
	    // windowClosing.
	    this_windowClosing(null);
	    this.dispose();
	} catch (Exception exc) {
	    exc.printStackTrace();
	    AlertDialog.showErrorDialog(exc);
	}
    }

    /**
     * This method initializes jButtonCancel    
     *  
     * @return javax.swing.JButton        
     */
    private JButton getJButtonCancel() {
	if (jButtonCancel == null) {
	    jButtonCancel = new JButton();
	    jButtonCancel.setText(Strings.getString("cancelButton"));
	    jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
		    RuleFormFrame.this.this_windowClosing(null);
		    RuleFormFrame.this.dispose();
		}
	    });
	}
	return jButtonCancel;
    }

    /**
     * Prepares form for editing a rule
     */
    public void editRule(JTable table, int row, String id) {
	// read params
	parentTable = table;
	parentRow = row;
	// The fields are filled only if getRule succeeds. On an exception the error is shown and the
	// fields keep their previous contents, but the table and row are already recorded.
	try {
	    // read rule
	    Rule rule = Context.storage.getRule(id);
	    jtfId.setText(rule.id);
	    jcbHeader.setSelectedItem(rule.header);
	    jcbOperand.setSelectedIndex(rule.operand);
	    jtfValue.setText(rule.value);
	    jcbAction.setSelectedIndex(rule.action);
	    jtfParam.setText(rule.param);
	    // Keeps the loaded rule's account so that saving the edited rule carries the same acntId.
	    acntId = rule.acntId;
	} catch (Exception exc) {
	    exc.printStackTrace();
	    AlertDialog.showErrorDialog(exc);
	}
    }

    /**
     * This method initializes jtfId    
     *  
     * @return javax.swing.JTextField        
     */
    private JTextField getJtfId() {
	if (jtfId == null) {
	    jtfId = new JTextField();
	    jtfId.setPreferredSize(new Dimension(200, 20));
	    // Disabled so the id is visible but cannot be edited; only editRule puts text in it.
	    jtfId.setEnabled(false);
	}
	return jtfId;
    }

    /**
     * Set form account
     */
    public void setAcntId(String acntId) {
	// editRule overwrites this with the loaded rule's account, so when both are called, whichever
	// runs last decides the value.
	this.acntId = acntId;
    }

    /**
     * This method initializes jtfParam 
     *  
     * @return javax.swing.JTextField        
     */
    private JTextField getJtfParam() {
	if (jtfParam == null) {
	    jtfParam = new JTextField();
	    jtfParam.setPreferredSize(new Dimension(200, 20));
	    TextPopup.registerComponent(jtfParam);
	}
	return jtfParam;
    }

}
