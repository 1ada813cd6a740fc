package model.architecture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import model.CIntlDescriptions;
import model.CLibrary;
import model.CProject;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.LoaderInfoString;

import org.jdom2.Element;

/**
 * A component of a generic system architecture.
 *
 */
public final class CArchComponent {
	static{
		String [] ct = {"Source (one output)",
						"Relay (one input, at least one output)", 
						"Line (one input, one output)", 
						"Control (at least one input, logic, at least one output)", 
						"Actor (one input)"};
	}
	
	// ---------------------------------------------
	// Atributes

	/**
	 * Name of the component.
	 */
	String name;

	/**
	 * The architecture this component belongs to.
	 */
	final CArchitecture ar;
	
	/**
	 *  texts for the component.
	 */
	private CIntlDescriptions descs = new CIntlDescriptions();

	
	/**
	 * ACTOR is stored as "sink" in files; the other classes use their lowercase names.
	 */
	public enum ComponentClasses {SOURCE, RELAY, LINE, CONTROL, ACTOR};

	/**
	 * Type of the component.
	 */
	private ComponentClasses type = null;
	

	/**
	 * Inputs of the component.
	 */
	final ArrayList inputs = new ArrayList();

	/**
	 * Outputs of the component.
	 */
	final ArrayList outputs = new ArrayList();

	/**
	 * Logic of the component.
	 */
	Logic logic;

	//-----------------------------
	// Partial graph
	/**
	 * Component fragment of the component.
	 */
	private Element compVisPr;


	//------------------------------------------------------------------------------------------
	// Constructors, unmarshalling etc.

	/**
	 * Construct a new architecture component.
	 * 
	 * @param a The architecture the component belongs to.
	 * @param n Name of the component
	 * @param comptype The component's class 
	 */
	public CArchComponent(CArchitecture a, String n, ComponentClasses comptype){
		// The switch on comptype throws NullPointerException for a null class. Each class gets the
		// minimal part set that correctStructure accepts for it.
		ar = a;
		name = n;
		type = comptype;
		
		// create initial inputs and outputs depending on the component class
		switch(type){
		case SOURCE:
			logic = null;
			outputs.add(new Output("out", Output.OutputTypes.SOURCE, this));
			break;
		case RELAY:
			inputs.add(new Input("in", this));
			logic = null;
			outputs.add(new Output("c1", Output.OutputTypes.CONTACT, this));
			break;
		case LINE:
			inputs.add(new Input("in", this));
			logic = null;
			outputs.add(new Output("out", Output.OutputTypes.SOURCE, this));
			break;
		case CONTROL:
			inputs.add(new Input("i1", this));
			logic = new Logic(this);
			outputs.add(new Output("o1", Output.OutputTypes.SOURCE, this));
			break;
		case ACTOR:
			logic = null;
			inputs.add(new Input("in", this));
			break;
		}		
	}

	
	
	/**
	 * Construct a new architecture component. Name, descriptions, class, inputs, logic and outputs are copied.
	 * 
	 * @param _ar		The architecture the component belongs to.
	 * @param component	Component to copy.
	 */
	public CArchComponent(CArchitecture _ar, CArchComponent component) {
		// Each part is rebuilt with this component as its owner. The graph fragment is not copied,
		// so the copy starts without one.
		ar = _ar;
		this.name = component.name;
		this.descs = new CIntlDescriptions(component.descs);
		this.type = component.type;

		for (Object input : component.inputs)	
			inputs.add(new Input((Input)input, this));
		
		if(component.logic == null)
			logic = null;
		else
			logic = new Logic(component.logic, this);
		
		for(Object output : component.outputs)
			outputs.add(new Output((Output)output, this));
	}

	
	/**
	 * Construct a new architecture component from an XML element.
	 * 
	 * @param a
	 *            The architecture the component belongs to.
	 * @param compElement
	 *            Jdom2 XML element to be unmarshalled.
	 */
	CArchComponent(CArchitecture a, Element compElement) {

		Element e;
		ar = a;

		// Get component name
		name = compElement.getAttributeValue("name");
		// A missing or blank name, or a missing or unknown class, ends construction here. Type
		// then stays null, and no descriptions, parts, structure check or graph fragment are read.
		if (name == null)
			return;
		if (name.isBlank())
			return;

		// Get component class
		String compClass = compElement.getAttributeValue("type");
		if (compClass == null)
			return;
		switch (compClass) {
			case "source":  type = ComponentClasses.SOURCE;		break;
			case "relay":   type = ComponentClasses.RELAY;		break;
			case "line":	type = ComponentClasses.LINE;		break;
			case "control": type = ComponentClasses.CONTROL;	break;
			// Files use "sink" for the ACTOR class, matching what toXml writes.
			case "sink":  	type = ComponentClasses.ACTOR;		break;
			default: 
				LoaderInfoString.addText("Error: Component class invalid.");
				return;
		}


		// ------- (optional) read intldescr.
		e = compElement.getChild("intlDescriptions", CProject.getCommonNamespace());
		// Descriptions sit in the common project namespace, while every other child is read from
		// the architecture namespace.
		if (e != null)
			descs = new CIntlDescriptions(e);
		
		// ------ Create inputs.
		for(Element input : compElement.getChildren("input", CArchitecture.ARCHNS)){
			Input i = new Input(input, this);
			inputs.add(i);	// Create initial inputs
		}

		// ------- (optional) create logic
		e = compElement.getChild("logic", CArchitecture.ARCHNS);
		if (e != null)
			logic = new Logic(e, this);

		// ------ Create outputs
		for(Element output : compElement.getChildren("output", CArchitecture.ARCHNS)){
			Output o = new Output(output, this);
			outputs.add(o);
		}
			
		// Check class validity (after inputs, logic and outputs were created)
		// CORRECT if necessary
		if (!correctStructure(true))
			LoaderInfoString.addText("Warning: Structure of component '" + name
					+ "' has been corrected.");
		
		// visual info
		compVisPr = compElement.getChild("compVisPr", CArchitecture.ARCHNS);

	} // end XML (unmarshalling) constructor
	

	// ------------------------------------------------------------
	// Marshalling

	/**
	 * Marshals the component into a jdom2 Element. 
	 */
	final Element toXml() {

		// Children are written in the order descriptions, inputs, logic, outputs, graph fragment.
		// The XML constructor looks children up by name, so reading back does not depend on this
		// order. The graph fragment is added as a copy, because JDOM refuses to attach an element
		// that already belongs to another tree, such as the document it was loaded from.
		Element e, ce;
		Element compElem = new Element("component", CArchitecture.ARCHNS);

		// Save name
		compElem.setAttribute("name", name);

		// Save class
		String ctype;
		switch (type){
			case SOURCE:	ctype = "source";  break;
			case RELAY:		ctype = "relay";   break; 
			case LINE:  	ctype = "line";	   break;
			case CONTROL:	ctype = "control"; break;
			// ACTOR is written as "sink". This must stay in step with the "sink" case in the XML
			// constructor, or saved actors are rejected as an invalid class on load.
			case ACTOR:		ctype = "sink";	   break;
			// Reached only if a constant is added to ComponentClasses without a case here; such a
			// component would be saved as a source.
			default:		ctype = "source";
		}
		compElem.setAttribute("type", ctype);

		// Save descriptions
		ce = descs.marshalToXml();
		compElem.addContent(ce);

		// Save inputs
		for (Object input : inputs) {
			e = ((Input) input).toElement();
			if (e != null)
				compElem.addContent(e);
		}

		// Save logic
		if (logic != null) {
			ce = logic.toElement();
			if (ce != null)
				compElem.addContent(ce);
		}
			
		// Save outputs
		for (Object output : outputs) {
			e = ((Output) output).toElement();
			if (e != null)
				compElem.addContent(e);
		}
		
		// Optional: save graph fragment
		if (compVisPr != null)
			compElem.addContent(compVisPr.clone());
		
		return compElem;
	}


	// ------------------------------------------------------------
	// Edit functions

	/**
	 * Rename the component.
	 * 
	 * @param newName New name
	 * @return pair: changed?, msg 
	 */
	public final EditReturn setName(String newName) {

		// A null newName throws NullPointerException. Renaming to the current name returns
		// NOT_CHANGED with no undo. The undo is built before the assignment because it captures
		// the current name. The new name is not checked against other components.
		if (newName.equals(this.name))
			return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
		
		// Backup old name and create undo
		CArchComponent.NameChangeUndo undo = new CArchComponent.NameChangeUndo(this);

		// Set new name
		this.name = newName;	// new name
		ar.setChanged();

		// Create return
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);

	} // end setName()


	public final String getName() {
		return name;
	}


	/**
	 * Makes a given name unique within component.
	 * 
	 * @param name
	 *            Name to be given to the object.
	 * @return Given name, if possible, else a variation
	 */
	final String makeUniqueName(String name) {

		// Example: if "in" and "in_1" are taken, "in_2" is returned. The loop ends because a
		// component has finitely many parts.
		if (isNameAvailable(name))
			return name;

		String base = name + "_";
		int suf = 1;
		String res;

		// Search until name not existing anymore
		while (true) {
			res = base + Integer.toString(suf);
			if (isNameAvailable(res))
				return res;
			suf++;
		}
	}

	
	/**
	 * Checks if the given name is available within the component (i.e. is not used by any part of the component).
	 * 
	 * @param name Name to be checked
	 * @return Component can have the given name
	 */
	final boolean isNameAvailable(String name) {
		// A null name is never available. The comparison is exact and case-sensitive, and it
		// covers inputs, logic and outputs alike.
		if (name == null)
			return false;

		for(Object input : this.inputs){
			if(((CArchCompPart)input).pinName.equals(name))
				return false;
		}
		
		if(this.logic != null)
			if(this.logic.pinName.equals(name))
				return false;
		
		for(Object output : this.outputs){
			if(((CArchCompPart)output).pinName.equals(name))
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * @param name String of the name to search for
	 * @return null if no part found
	 */
	public final CArchCompPart getCompPart(String name){
		
		// Parts are searched as inputs, then logic, then outputs. If names repeat, the first match
		// in that order wins. A null name matches nothing and yields null.
		for(Object i : this.inputs){
			Input input = (Input) i;
			if(input.pinName.equals(name))
				return input;
		}
		
		if(this.logic != null)
			if(this.logic.pinName.equals(name))
				return this.logic;
		
		for(Object o : this.outputs){
			Output output = (Output) o;
			if(output.pinName.equals(name))
				return output;
		}
		
		return null;
	}
	

	/**
	 * Get type of component.
	 */
	public final ComponentClasses getType() {
		return type;
	}
	
	/**
	 * Get number of component parts (input, logic, output, ...) in component
	 */
	public final int getNparts() {
		// Logic counts as one part when present. Example: a control with 2 inputs and 3 outputs
		// has 6 parts.
		int c = this.inputs.size() + this.outputs.size();
		if(this.logic != null)
			c++;
		return c;	
	}
	
	/**
	 * @return Number of failure modes of a component
	 */
	public final int getNfailureModes(){
		// Counts at most one failure mode per part, namely each part whose basicEvent is set.
		// Example: two inputs with events plus a logic without one gives 2.
		int i = 0;
		for(Object input : this.inputs){
			if(((Input) input).basicEvent != null)
				i++;
		}
		if(this.logic != null)
			if(this.logic.basicEvent != null)
				i++;
		for(Object output : this.outputs){
			if(((Output) output).basicEvent != null)
				i++;
		}
		return i;		
	}
	
	//------------------------------------------------------------------
	// Inputs
	
	/**
	 * Get number of input connectors in component.
	 */
	public final int getNinputs() {
		return this.inputs.size();
	}
	
	/**
	 * Get i-th Input of the component.
	 * 
	 * @param i
	 *            Index of the Input to get (first: 0).
	 * @return Input or null if not found.
	 */
	public final Input getInput(int i) {
		// Only an index at or past the end yields null. A negative index makes ArrayList.get throw
		// IndexOutOfBoundsException.
		if(i<this.inputs.size())
			return (Input)this.inputs.get(i);
		return null;
	}

	//-----------------------------------------------------------------------
	// Logic
	
	/**
	 * Get number of logics in component
	 */
	public final int getNlogic() {
		if(this.logic == null) return 0; else return 1;
	}
	
	/**
	 * Get logic of component (or null if none exists).
	 */
	public final Logic getLogic() {
		return this.logic;
	}

	
	//------------------------------------------------------------------
	// Outputs
	/**
	 * Get number of outputs of component.
	 */
	public final int getNoutputs() {
		return this.outputs.size();
	}

	/**
	 * Get i-th CompOutput from component.
	 * 
	 * @param i
	 *            Index of the Output (first: 0).
	 * @return Output or null if not found.
	 */
	public final Output getOutput(int i) {
		// As in getInput, a negative index throws rather than returning null.
		if(i < this.outputs.size()){
			return (Output)this.outputs.get(i);
		}
		return null;
	}

	//--------------------------------------
	// Descriptions
	
	/**
	 * Gets one of the component's descriptions.
	 * 
	 * @param descrID	ID of the Description to be returned
	 * @return Description or null if not found.
	 */
	public final String getDescription(String descrID) {
		return descs.getDescription(descrID);
	}

	
	/**
	 * Sets one of the component's descriptions.
	 * 
	 * @param descrID	ID of the description to be added.
	 * @param descrTxt	Description text.
	 * @return false, if no change was made.
	 */
	public final boolean setDescription(String descrID, String descrTxt) {
		boolean b = descs.setDescription(descrID, descrTxt);
		// The architecture is marked changed only when the descriptions report an actual change.
		if(b)
			ar.setChanged();
		return b;
	}
	
	
	//--------------------------------
	// Reference to graphical partial representation
	
	public final Element getCompVisPr() {
		return compVisPr;
	}
	
	public final void setCompVisPr(Element cgf) {
		// Setting the fragment does not mark the architecture changed.
		this.compVisPr = cgf;
	}	

	

	/**
	 * Gets the position in the containing architecture's ArrayList of the component.
	 * 
	 * @return Index of the component within the architecture (first: 0), or -1 if failure.
	 */
	public final int getIdxInArchitecture() {
		// Returns -1 when there is no architecture, and also when the component is not in the
		// architecture's list.
		if (ar == null)
			return -1;
		else
			return ar.getComponentList().indexOf(this);
	}

	

	/**
	 * Corrects the structure of the component such that it matches the described component class. Should be called when
	 * loading a component from file.
	 * 
	 * @param correct
	 *            true -> correct structure; false -> just check structure and return the result
	 * @return structure valid?
	 */
	private boolean correctStructure(boolean correct) {

		// Returns false whenever any rule was broken, even when correct is true and the structure
		// has since been repaired. With correct false nothing is changed.
		boolean valid = true;

		switch (this.type) {

		// Step c reads the first output, which exists only because step b has just ensured a
		// single output, so b must run before c. The same order is needed for LINE.
		case SOURCE: // Source (one output)
			// a) no input
			if (!this.inputs.isEmpty()) {
				valid = false;
				if (correct)
					this.inputs.clear();
			}
			// b) 1 output
			if (this.outputs.size() != 1) {
				valid = false;
				if (correct) {
					this.outputs.clear();
					this.outputs.add(new Output("out", Output.OutputTypes.SOURCE, this));
				}
			}
			// c) output type must be "source"
			if (((Output) this.outputs.get(0)).type != Output.OutputTypes.SOURCE) {
				valid = false;
				if (correct) {
					this.outputs.clear();
					this.outputs.add(new Output("out", Output.OutputTypes.SOURCE, this));
				}
			}
			// d) may not have logic
			if (this.logic != null) {
				valid = false;
				if (correct)
					this.logic = null;
			}
			break;

		case RELAY: // Relay (one input, at least one output)
			// a) 1 inputs
			if (this.inputs.size() != 1) {
				// Unlike LINE and ACTOR, a relay with the wrong input count has all inputs
				// replaced by one fresh "in". Any existing input and whatever it referenced are
				// dropped.
				valid = false;
				if (correct) {
					this.inputs.clear();
					this.inputs.add(new Input("in", this));
				}
			}
			// b) atleast one output
			if (this.outputs.isEmpty()) {
				valid = false;
				if (correct)
					this.outputs.add(new Output("out", Output.OutputTypes.CONTACT, this));
			}
			// c) outputs must be contacts
			for (int i = 0; i < this.outputs.size(); i++) {
				if (((Output) this.outputs.get(i)).type != Output.OutputTypes.CONTACT) {
					valid = false;
					if (correct)
						this.outputs.set(i, new Output("out", Output.OutputTypes.CONTACT, this));
				}
			}
			// d) may not have logic
			if (this.logic != null) {
				valid = false;
				if (correct)
					this.logic = null;
			}

			break;

		case LINE: // Line (one input, one output)
			// a) 1 inputs
			if (this.inputs.size() != 1) {
				valid = false;
				if (correct) {
					// This deletes all other inputs in corrupt components
					if (this.inputs.isEmpty())
						this.inputs.add(new Input("in", this));
					else {
						// The first input is kept as it is, so its net reference and basic event
						// survive. Any extra inputs are discarded.
						Input i = (Input) this.inputs.get(0);
						this.inputs.clear();
						this.inputs.add(i);
					}
				}
			}
			// b) 1 output
			if (this.outputs.size() != 1) {
				valid = false;
				if (correct) {
					this.outputs.clear();
					this.outputs.add(new Output("out", Output.OutputTypes.SOURCE, this));
				}
			}
			// c) output type must be "source"
			if (((Output) this.outputs.get(0)).type != Output.OutputTypes.SOURCE) {
				valid = false;
				if (correct) {
					this.outputs.clear();
					this.outputs.add(new Output("out", Output.OutputTypes.SOURCE, this));
				}
			}
			// d) may not have logic
			if (this.logic != null) {
				valid = false;
				if (correct)
					this.logic = null;
			}
			break;

		// Only lower bounds apply to controls: any number of inputs and outputs, of any output
		// type, is accepted.
		case CONTROL: // Control (at least one input, logic, at least one output)
			// a) at least one input
			if (this.inputs.isEmpty()) {
				valid = false;
				if (correct)
					this.inputs.add(new Input("i1", this));
			}
			// b) at least one output
			if (this.outputs.isEmpty()) {
				valid = false;
				if (correct)
					this.outputs.add(new Output("o1",Output.OutputTypes.SOURCE, this));
			}
			// c) logic must exist
			if (this.logic == null) {
				valid = false;
				if (correct)
					this.logic = new Logic(this);
			}
			break;

		case ACTOR: // Actor (one input)
			// a) 1 input
			if (this.inputs.size() != 1) {
				valid = false;
				if (correct) {
					if (this.inputs.isEmpty())
						this.inputs.add(new Input("in", this));
					else { // This deletes all other inputs of
							// corrupt components
						Input i1 = (Input) this.inputs.get(0);
						this.inputs.clear();
						this.inputs.add(i1);
					}
				}
			}
			// b) may not have outputs
			if (!this.outputs.isEmpty()) {
				valid = false;
				if (correct)
					this.outputs.clear();
			}
			// c) may not have logic
			if (this.logic != null) {
				valid = false;
				if (correct)
					this.logic = null;
			}

			break;

		default:
			valid = false;
		}

		return valid;
	}


	// ------------------------------------------------------------
	// Adding/removing inputs and outputs
	
	
	/**
	 * Adds a given input to the component. Will only affect components of type 'control'.
	 * 
	 * @param input Input to be added
	 * @return Return structure
	 */
	public final EditReturn addInput(Input input) {
		
		// Only control components take extra inputs. The undo snapshot is taken before the list
		// changes. The input is neither renamed nor checked for a duplicate name.
		if(this.type!=ComponentClasses.CONTROL)
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "An input can only be added to a component of class 'control'.", null);
			
		// create undo
		CArchComponent$ChangeStructureUndo undo = new CArchComponent$ChangeStructureUndo(this);

		// Do addition
		inputs.add(input);
		
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}
	
    
	/**
	 * Removes a given input from the component. Will only affect components of type 'control'.
	 * Asks the user in case of dependet functions.
	 * 
	 * @param i Input to be deleted
	 * @return Return structure
	 */
	public final EditReturn removeInput(Input i) {
		// Remove input after deleting fail functions depending on it.
		// The user is notified.
		// When the input is connected to a net, the removal is refused.
		
		// Check if possible
    	if(this.type!=ComponentClasses.CONTROL)
    		return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "An input can only be removed from a component of class 'control'.", null);
		// A control needs at least one input, so the last one cannot be removed. An input still
		// attached to a net must be disconnected first.
		if(this.inputs.size()<2)
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "There is only one input. It cannot be removed.", null);
		if(this.inputs.contains(i)==false)
    		return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Input not part of this component.", null);		
		if(i.inNet!=null)
    		return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Input connected to net. Disconnect net first.", null);		

    	// Check potential fail function clash: collect outputs whose fail function uses the input
    	List depends = new ArrayList();
    	// Outputs whose fail function refers to this input are collected, so the user can confirm
    	// before those functions are cleared.
    	for(Object out : this.outputs){
    		Output output = (Output) out;
    		if(output.failFunction != null && output.failFunction.usesInput(i))
    			depends.add(output);
    	}
    	// Inform user about deleting fail functions
    	if(!depends.isEmpty()){
    		String str = "";
    		Output o;
    		for(Iterator j = depends.iterator(); j.hasNext();){
    			o = (Output)j.next();
    			str = str + o.pinName + "\n";
    		}
			String message = "Warning: The following output(s) use this input:\n"
				+str+"Output fail function(s) will be deleted.\nNote: This action cannot be undone.";
			
			// Modal dialog with no parent window. Cancelling or closing it leaves the component
			// unchanged.
			int answer = JOptionPane.showConfirmDialog(null, message, "Confirm deletion of output functions.", JOptionPane.OK_CANCEL_OPTION);
    		// Wait for user
    		if(answer!=JOptionPane.OK_OPTION){
    			return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
    		}else{
    			// Delete functions, i.e. null them
    			for(Iterator j = depends.iterator(); j.hasNext();){
    				o = (Output)j.next();
    				// These fail functions are cleared before the undo snapshot is taken. That
    				// snapshot covers only the part lists and logic, so the clearing stays in
    				// effect after undo, as the dialog warns.
    				o.failFunction = null;
    			}
    		}
    	}
		
	
		// create undo
		CArchComponent$ChangeStructureUndo undo = new CArchComponent$ChangeStructureUndo(this);

		// Do deletion
		inputs.remove(i);

		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}


	/**
	 * Adds a given output to the component. Will only affect components of type 'control' and 'relay'.
	 * 
	 * @param out Output to be added
	 * @return Return structure
	 */
	public final EditReturn addOutput(Output out) {
		
    	if(this.type!=ComponentClasses.CONTROL && this.type!=ComponentClasses.RELAY)
    		return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "An output can only be added to a component of class 'control' or 'relay'.", null);
		// Relays accept only non-source outputs; control components accept any output type.
		if((this.type == ComponentClasses.RELAY) && (out.type == Output.OutputTypes.SOURCE))
    		return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Only outputs of type 'contact' can be added to relays and similar components.", null);

		// create undo
		CArchComponent$ChangeStructureUndo undo = new CArchComponent$ChangeStructureUndo(this);

		// Do addition
		outputs.add(out);
		
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}
	
	
	/**
	 * Deletes a given output from the component. Will only affect components of type 'control' and 'relay'.
	 * 
	 * @param out Output to be deleted
	 * @return Return structure
	 */
	public final EditReturn removeOutput(Output out) {
		// Check result of deleting output. Delete output if possible. Return additional information to handler.
    	if(this.type!=ComponentClasses.CONTROL && this.type!=ComponentClasses.RELAY)
    		return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "An output can only be removed from a component of class 'control' or 'relay'.", null);
		// An output must be detached from both its nets before removal. Relays and controls need
		// at least one output, so the last one cannot be removed.
		if(this.outputs.size()<2)
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "There is only one output. It cannot be removed.", null);
		if(this.outputs.contains(out)==false)
    		return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Output not part of this component.", null);		
		if(out.inNet!=null || out.outNet!=null)
    		return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Output connected to net. Disconnect net first.", null);		
		
		// create undo
		CArchComponent$ChangeStructureUndo undo = new CArchComponent$ChangeStructureUndo(this);

		// Do deletion
		outputs.remove(out);
		
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}


	/**
	 * Unlink all nets connected to component.
	 */
	final void disconnectAll() {
    	// The flags given to unlink match those relinkNets passes to link: true for an input,
    	// false for an output's inNet. An outNet uses the single-argument form.
    	Input i; Output o;
        for(Iterator j = this.inputs.iterator(); j.hasNext();){
        	i = (Input)j.next();
        	if(i.inNet != null){
        		i.inNet.unlink(i, true);
        	}
        }
        for(Iterator j = this.outputs.iterator(); j.hasNext();){
        	o = (Output)j.next();
        	if(o.inNet != null){
        		o.inNet.unlink(o, false);
        	}
        	if(o.outNet != null){
        		o.outNet.unlink(o);
        	}
        }
	}

	
	/**
     * Relinks all nets connected to the parts of this component. References to nets that are no longer part of the
     * architecture are cleared.
     */
    final void relinkNets() {
    	Input i; Output o;
    	for(Iterator j = this.inputs.iterator(); j.hasNext();){
    		i = (Input)j.next();
    		if(i.inNet != null){
    			// A net is relinked only if it is still in the architecture's net list. Otherwise
    			// the stale reference is cleared, so the part counts as unconnected.
    			if(ar.getNetList().indexOf(i.inNet)>=0)
    				i.inNet.link(i, true);
    			else
    				i.inNet = null;
    		}
    	}
    	for(Iterator j = this.outputs.iterator(); j.hasNext();){
    		o = (Output)j.next();
    		if(o.inNet != null){
    			if(ar.getNetList().indexOf(o.inNet)>=0)
    				o.inNet.link(o, false);
    			else
    				o.inNet = null;
    		}
    		if(o.outNet != null){
    			if(ar.getNetList().indexOf(o.outNet)>=0)
    				o.outNet.link(o);
    			else
    				o.outNet = null;
    		}
    	}
    }


	
	// - BASIC EVENTS ---------------------------------------
    
    /**
     * Resolves the basic events of the component
     * 
     * @return Error string (possibly empty)
     */
	final String resolveBasicEvents() {
    	// Resolve all basic events of the component

		String err = "";
		
		// Inputs
		Input input;
		for(Object i : inputs){
			input = (Input)i;
			// Only parts that already had a basic event are looked up again, by their stored name.
			// A failed lookup leaves basicEvent null, so that part is skipped on later calls. Each
			// failure adds one line to the returned text, and an empty result means every event
			// was found.
			if(input.basicEvent != null){
	    		input.basicEvent = ar.getPackage().getGenericBasicEventInclGlobal(input.basicEventName);
	    		if(input.basicEvent == null)
	    			err = err + "Error: In component '" + name + "': Couldn't find generic "
	    				+"basic event '" +input.basicEventName + "'.\n";
			}
		}
		
		// Outputs
		Output output;
		for(Object o : outputs){
			output = (Output)o;
			if(output.basicEvent != null){
	    		output.basicEvent = ar.getPackage().getGenericBasicEventInclGlobal(output.basicEventName);
	    		if(output.basicEvent == null)
	    			err = err + "Error: In component '" + name + "': Couldn't find generic "
    					+"basic event '" +output.basicEventName + "'.\n";
			}
		}
		
		// Logic
		if(logic != null){
			if(logic.basicEvent != null){
	    		logic.basicEvent = ar.getPackage().getGenericBasicEventInclGlobal(logic.basicEventName);
	    		if(logic.basicEvent == null)
	    			err = err + "Error: In component '" + name + "': Couldn't find generic "
	    			+"basic event '" +logic.basicEventName + "'.\n";
			}
		}
		
		// Return error string for basic events
		return err;
    }

    
	/**
	 * Collects all basic events connected to this component in a hash set
	 */
	final void collectBasicEvents(HashSet bes){
		// Collect all basic events involved in the component (inputs, logic, outputs) and add them to the given list

		// Inputs
		Input input;
		// A basic event shared by several parts appears once, since the set ignores duplicates.
		for(Object i : inputs){
			input = (Input)i;
			if(input.basicEvent != null)
				bes.add(input.basicEvent);
		}
		
		// Logic
		if(this.logic != null)
			if(this.logic.basicEvent != null)
				bes.add(logic.basicEvent);
		
		// Outputs
		Output output;
		for(Object o : outputs){
			output = (Output)o;
			if(output.basicEvent != null)
				bes.add(output.basicEvent);
		}
	}

	
	/**
	 * Collects all basic events of this component that belong to the specified library in a hash set
	 * @param bes HashSet
	 * @param lib specified library
	 */
	final void collectBasicEventsFromLibrary(HashSet bes, CLibrary lib){

		// Inputs
		Input input;
		for(Object i : inputs){
			input = (Input)i;
			// The library is compared by identity, not by equals.
			if(input.basicEvent != null) if(input.basicEvent.getLibrary() == lib)
				bes.add(input.basicEvent);
		}
				
		// Outputs
		Output output;
		for(Object o : outputs){
			output = (Output)o;
			if(output.basicEvent != null) if(output.basicEvent.getLibrary() == lib)
				bes.add(output.basicEvent);
		}
		
		// Logic
		if(this.logic != null)
			if(this.logic.basicEvent != null) if(this.logic.basicEvent.getLibrary() == lib)
				bes.add(logic.basicEvent);
	}
	
	
	// === Undo functions ===


	/**
	 * Save name changes to component (CArchComponent). Implements IUndo
	 */
	private static class NameChangeUndo implements IUndo {
    	// --- ATRIBUTES ---
    	private CArchComponent component;
		private String savedName;
		
		public NameChangeUndo(CArchComponent _component){
			// Save old state of given component
			this.component = _component;
			// The name is captured here, so the undo must be built before the name changes. Undo
			// restores only the name and does not mark the architecture changed.
			this.savedName = this.component.name;
		}
		
		@Override
		public void undo() {
			// Restore saved name
			this.component.name = this.savedName;
		}
	} // End class NameChangeUndo



} // end class CArchComponent
