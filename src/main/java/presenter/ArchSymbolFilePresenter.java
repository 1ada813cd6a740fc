package presenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JOptionPane;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import view.ArchSymbolEditorFrame;
import view.TextOutput;

/**
 * Represents a Symbol file. Class ArchSymbolEditorFrame is the graphical counterpart.
 */

public final class ArchSymbolFilePresenter
{
  /** The default standard library name */
  public static final String DefaultSymLibString = "Default Symbol Library";
  
  /** The Frame used for display. static. */
  static final ArchSymbolEditorFrame editorFrameSymbolLibrary;
  
  /** The currently opened Presenter. static. */
  private static ArchSymbolFilePresenter openPresenter;
  
  /** XML-File which was the base to create this Presenter. */
  private final File file;
  
  /** Name of the File to be displayed in GUI. */
  private final String fileName;
  
  /** All Symbols. */
  private final ArrayList<ArchitectureSymbol> symbols;
  /** The inputSymbols of the symbols. */
  final ArrayList<ArchitectureSymbol> inputSymbols;
  /** The logicSymbols of the symbols. */
  final ArrayList<ArchitectureSymbol> logicSymbols;
  /** The output1Symbols of the symbols. */
  final ArrayList<ArchitectureSymbol> output1Symbols;
  /** The output2Symbols of the symbols. */
  final ArrayList<ArchitectureSymbol> output2Symbols;
  
  /** Set of the names of all Symbols. */
  private final HashSet symbolNames;
  
  /** Active symbol. null if no symbol is selected. */
  private ArchitectureSymbol activeSymbol;
  
  /** Indicates if the configuration has been modified. */
  private boolean modified;
  
  /** Whether this Editor is valid. */
  public final boolean statusOk;
  
  /**
   * One editor frame serves every symbol file. It is created when the class loads, before any
   * presenter exists.
   */
  static
  {
    editorFrameSymbolLibrary = new ArchSymbolEditorFrame();
    openPresenter = null;
  }

  /** Loads files into the Editor. */
  ArchSymbolFilePresenter(final File F)
  {
    // Every list is created before the root check, so a presenter with statusOk false still has
    // empty, usable lists.
    modified = false;
    symbols = new ArrayList<>();
    inputSymbols = new ArrayList<>();
    logicSymbols = new ArrayList<>();
    output1Symbols = new ArrayList<>();
    output2Symbols = new ArrayList<>();
    symbolNames = new HashSet<>(100);
    file = F;
    fileName = file.getName();
    
    Element root = Presenter.readRootElement(F);
    ArchitectureSymbol s;
    String name;
    
    // Unreadable files and roots not named symbollib leave statusOk false and load no symbols.
    if(root == null) { statusOk = false; return; }
    if(!"symbollib".equals(root.getName())) { statusOk = false; return; }
    
    for(Element e: root.getChildren("symbol", ArchitectureSymbol.SYMNS))
    {
      s = new ArchitectureSymbol(e, this);
      name = s.getName();
      // The first symbol of a name wins; later ones with the same name are warned about and
      // dropped.
      if(symbolNames.contains(name))
      {
        TextOutput.addText("Warning: Symbol named '" + name + "' already exists. Second instance ignored.", TextOutput.TextCategories.Warning);
        continue;
      }
      symbols.add(s);
      switch(s.symbolType)
      {
        case INPUT:   inputSymbols.add(s); break;
        case LOGIC:   logicSymbols.add(s); break;
        case OUTPUT1: output1Symbols.add(s); break;
        case OUTPUT2: output2Symbols.add(s); break;
        // A symbol of any other type stays in symbols, but its name is not recorded in symbolNames
        // and it is in no type list.
        default: continue;
      }
      symbolNames.add(name);
    }
    
    statusOk = true;
  }

  /** Shows the default standard library symbol editor. */
  public static void showDefaultSymbolEditor()
  {
    ArchitecturePresenter.getProjectSymbolLibrary().openEditor();
  }

  /** Returns the name of the symbol library. */
  public final String getSymLibName()
  {
    return fileName;
  }
  
  //<editor-fold defaultstate="collapsed" desc="File IO & management">
  /** Saves all changes of this file. */
  public final boolean save()
  {
    if(file == null) return false;

    Element root = new Element("symbollib", ArchitectureSymbol.SYMNS);
    root.addNamespaceDeclaration(Presenter.xsiNamespace);
    root.setAttribute("schemaLocation", "http://www.symbollib.example/fusasu/xml/symbollib http://www.symbollib.example/fusasu/xml/symbollib.xsd", Presenter.xsiNamespace);

    // Symbols are written in list order, and the file is overwritten in full.
    for(ArchitectureSymbol s: symbols) root.addContent(s.toElement());

    Document out = new Document(root);
    try(FileOutputStream outst = new FileOutputStream(file))
    {
      Format format = Format.getPrettyFormat();
      new XMLOutputter(format).output(out, outst);
      outst.flush();
      outst.close();
    }
    catch(IOException e)
    {
      // On failure modified keeps its value, so the file still counts as changed.
      editorFrameSymbolLibrary.setStatusText("Error: Could not save symbol file '" + file.getName() + "'.");
      return false;
    }

    modified = false;
    
    //Ask if the symbols shall be mirrored to the generic standard symbol library.
    if(this == ArchitecturePresenter.getProjectSymbolLibrary())
    {
      // The mirror prompt appears only for the project library. YES_OPTION and OK_OPTION are the
      // same value, so Yes mirrors every symbol. The nested save on the generic library asks again
      // only if that library is itself the project library.
      if(javax.swing.JOptionPane.showConfirmDialog(Presenter.mainWindow,
        "Mirror all symbols of the project specific standard library to the generic standard library?",
        "Mirror symbol library?", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION)
      {
        ArchitecturePresenter.getGenericSymbolLibrary().mergeSymbolsFrom(this);
      }
      else
      {
        // Declining the full mirror offers the active symbol alone, if one is selected.
        if(activeSymbol != null)
        {
        if(javax.swing.JOptionPane.showConfirmDialog(Presenter.mainWindow,
          "Mirror this symbol of the project specific standard library to the generic standard library?",
          "Mirror this symbol to the generic standard library?", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION)
        {
          ArchitecturePresenter.getGenericSymbolLibrary().replaceSymbol(activeSymbol);
        }
        }
      }
    }
    return true;
  }
  
  /** Closes this file. */
  public final void close()
  {
    // The editor is hidden only when changes were saved or discarded; Cancel keeps it open.
    if(confirmSaveChanges()) editorFrameSymbolLibrary.hideEditor();
  }
  
  /** Sets the given Symbol as active Symbol or no Symbol if Symbol cannot be found. */
  public final void setActiveSymbol(final String name)
  {
    // The first symbol with that name becomes active. No match clears both the selection and the
    // edit view.
    for(ArchitectureSymbol s: symbols)
    {
      if(s.getName().equals(name))
      {
        activeSymbol = s;
        editorFrameSymbolLibrary.setEditSymbol(s);
        updateFileMenuState();
        editorFrameSymbolLibrary.setDefaultPropertiesPanel();
        return;
      }
    }
    activeSymbol = null;
    editorFrameSymbolLibrary.setEditSymbol(null);
    updateFileMenuState();
    editorFrameSymbolLibrary.setDefaultPropertiesPanel();
  }
    
  /** Renames the current symbol. */
  public final void renameSymbol()
  {
    String newName;
    String stableName;
    
    if(activeSymbol == null) return;
    
    newName = javax.swing.JOptionPane.showInputDialog(editorFrameSymbolLibrary, "Enter new name:", "Rename symbol.", JOptionPane.WARNING_MESSAGE);
    // Cancel (null) and blank names leave the symbol untouched.
    if(newName == null) return;
    if(newName.isBlank()) return;

    if(newName.equals(activeSymbol.getName())) return;
    
    // uniqueName returns its argument unchanged only when no symbol has that name, so equality
    // means the name is free.
    stableName = this.uniqueName(newName);
    if(stableName.equals(newName))
    {
      activeSymbol.name = stableName;
      activeSymbol.modified = true;
      activeSymbol.presenter.updateFileMenuState();
      editorFrameSymbolLibrary.updateSymbolsList();
      modified = true;
    }
    else editorFrameSymbolLibrary.setStatusText("Error: New name is already used for other symbol.");
  }
  
  /** Creates a new Symbol which is identical with the active Symbol (except the name). */
  public final void duplicateSymbol()
  {
    String newName;
    String stableName;
    ArchitectureSymbol oldSymbol;
    
    if(activeSymbol == null) return;
    
    newName = javax.swing.JOptionPane.showInputDialog(editorFrameSymbolLibrary, "Enter name of duplicated symbol:", "Duplicate symbol.", JOptionPane.WARNING_MESSAGE);
    if(newName == null) return;
    if(newName.isBlank()) return;

    if(newName.equals(activeSymbol.getName()))
    {
      editorFrameSymbolLibrary.setStatusText("Error: Name must be different.");
      return;
    }
    
    stableName = this.uniqueName(newName);
    if(stableName.equals(newName))
    {
      //Create new symbol
      oldSymbol = activeSymbol;
      addSymbol(activeSymbol.symbolType, stableName, false);
      // addSymbol makes the new symbol active. If activeSymbol did not change, no symbol was
      // created and there is nothing to copy into.
      if(activeSymbol == oldSymbol) return;
      // Copies the design of the original into the new symbol, which keeps its new name.
      activeSymbol.copyDesignFrom(oldSymbol);
    }
    else editorFrameSymbolLibrary.setStatusText("Error: New name is already used for other symbol.");
  }
  
  /** Creates a new Symbol in this file. */
  public final void createNewSymbol(final ArchitectureSymbol.SymbolTypes symbolType)
  {
    String newName;
    
    newName = javax.swing.JOptionPane.showInputDialog(editorFrameSymbolLibrary, "Enter name of new symbol:", "Create symbol.", JOptionPane.WARNING_MESSAGE);
    if(newName == null) return;
    if(newName.isBlank()) return;
    
    // The name may come back with a suffix, e.g. "Valve" becomes "Valve_1" when "Valve" already
    // exists.
    addSymbol(symbolType, newName, true);
  }
  
  /** Creates a new Symbol with given name and type. */
  private void addSymbol(final ArchitectureSymbol.SymbolTypes symbolType, final String symbolName, final boolean addTexts)
  {
    String stableName;
    ArchitectureSymbol newSymbol;
    
    if(symbolName == null) return;
    stableName = uniqueName(symbolName);
    if(!stableName.equals(symbolName)) editorFrameSymbolLibrary.setStatusText("Warning: Name has been changed automatically to make it unique.");
    
    // The new symbol becomes active and goes into both symbols and the list of its type.
    newSymbol = new ArchitectureSymbol(stableName, symbolType, this, addTexts);
    activeSymbol = newSymbol;
    symbols.add(newSymbol);
    
    switch(symbolType)
    {
      case INPUT:   inputSymbols.add(newSymbol); break;
      case LOGIC:   logicSymbols.add(newSymbol); break;
      case OUTPUT1: output1Symbols.add(newSymbol); break;
      case OUTPUT2: output2Symbols.add(newSymbol); break;
    }
    // Its panel is created before the list refresh, and it is selected for editing last.
    editorFrameSymbolLibrary.createAndAddSymbolPanel(newSymbol);
    editorFrameSymbolLibrary.updateSymbolsList();
    editorFrameSymbolLibrary.setDefaultPropertiesPanel();
    editorFrameSymbolLibrary.setEditSymbol(activeSymbol);
    modified = true;
  }
  
  /** Replaces or adds symbols from given SymbolPresenter to this SymbolPresenter. */
  private void mergeSymbolsFrom(final ArchSymbolFilePresenter source)
  {
    ArchitectureSymbol copy;
    
    for(ArchitectureSymbol s: source.symbols)
    {
      for(ArchitectureSymbol s1: symbols)
      {
        // Matching is by type and name, and only the first match is removed. The break ends the
        // loop right after the removal, so iteration never continues over the changed list.
        if((s.symbolType == s1.symbolType) && (s.name.equals(s1.name)))
        {
          symbols.remove(s1);
          typeList(s1.symbolType).remove(s1);
          break;
        }
      }
      //Add symbol
      copy = new ArchitectureSymbol(s, this);
      // The copy is owned by this presenter, not by source.
      symbols.add(copy);
      typeList(copy.symbolType).add(copy);
      modified = true;
    }

    // Saves only when source held at least one symbol.
    if(modified) save();
  }
  
  /** Replaces or adds a symbol from given symbol to the list of symbols. */
  private void replaceSymbol(final ArchitectureSymbol source)
  {
    for(ArchitectureSymbol s: symbols)
    {
      if((source.symbolType == s.symbolType) && (source.name.equals(s.name)))
      {
        symbols.remove(s);
        typeList(s.symbolType).remove(s);
        break;
      }
    }
    //Add symbol
    symbols.add(new ArchitectureSymbol(source, this));
    typeList(source.symbolType).add(symbols.get(symbols.size() - 1));
    // Always saves, even when nothing was replaced.
    save();
  }
  
  /** Returns the list of the symbols of the given type. */
  private ArrayList<ArchitectureSymbol> typeList(final ArchitectureSymbol.SymbolTypes type)
  {
    switch(type)
    {
      case INPUT:   return inputSymbols;
      case LOGIC:   return logicSymbols;
      case OUTPUT1: return output1Symbols;
      default:      return output2Symbols;
    }
  }

  /** Returns an existing Symbol with given name. If Symbol with given name could not be found, returns another Symbol from the list. */
  final ArchitectureSymbol findSymbol(final String symbolName, final ArchitectureSymbol.SymbolTypes type)
  {
    ArchitectureSymbol returnSymbol;
    
    //try to recover symbol of given name
    switch(type)
    {
      case INPUT:
        {
          // Returns null only when no symbol of the type exists. An unknown name falls back to the
          // first symbol of that type: asking for LOGIC "X" with logic symbols [A, B] yields A.
          if(inputSymbols.isEmpty()) return null;
          returnSymbol = inputSymbols.get(0); //return this one if the correct could not be found
          for(ArchitectureSymbol s: inputSymbols) if(s.name.equals(symbolName)) return s;
          return returnSymbol;
        }
      case LOGIC:
        {
          if(logicSymbols.isEmpty()) return null;
          returnSymbol = logicSymbols.get(0); //return this one if the correct could not be found
          for(ArchitectureSymbol s: logicSymbols) if(s.name.equals(symbolName)) return s;
          return returnSymbol;
        }
      case OUTPUT1:
        {
          if(output1Symbols.isEmpty()) return null;
          returnSymbol = output1Symbols.get(0); //return this one if the correct could not be found
          for(ArchitectureSymbol s: output1Symbols) if(s.name.equals(symbolName)) return s;
          return returnSymbol;
        }
      case OUTPUT2:
        {
          if(output2Symbols.isEmpty()) return null;
          returnSymbol = output2Symbols.get(0); //return this one if the correct could not be found
          for(ArchitectureSymbol s: output2Symbols) if(s.name.equals(symbolName)) return s;
          return returnSymbol;
        }
      default: return null;
    }
  }
  
  /** Returns all existing Symbol File names. */
  public static List getAllSymFileNames()
  {
    ArrayList<String> names;

    names = new ArrayList<>();
    // The default library label always comes first, followed by the loaded file names.
    names.add(DefaultSymLibString);
    for(ArchSymbolFilePresenter lib: ArchitecturePresenter.getSymbolFiles())
        names.add(lib.fileName);
    return names;
  }

  /** Opens the file with the given name. */
  public static void selectSymFile(final String symFileName)
  {
    if(openPresenter != null) if(!openPresenter.confirmSaveChanges()) return;
    // The default label maps to the project library; an unknown name opens nothing.
    if(symFileName.equals(DefaultSymLibString))
    {
      ArchitecturePresenter.getProjectSymbolLibrary().openEditor();
      return;
    }
    for(ArchSymbolFilePresenter lib: ArchitecturePresenter.getSymbolFiles())
    {
        if(lib.fileName.equals(symFileName))
        {
          lib.openEditor();
          return;
        }
    }
  }

  /**
   * Creates a new ArchitectureSymbol File.
   */
  public static void createSymbolFile()
  {
    String name;
    
    if(openPresenter != null)
    if(!openPresenter.confirmSaveChanges()) return;
    
    //Dialog: choose name
    name = javax.swing.JOptionPane.showInputDialog(editorFrameSymbolLibrary, "Enter name of new symbol file:", "Create symbol file.", JOptionPane.WARNING_MESSAGE);
    // Cancel or a blank name resets the edit menu and creates nothing.
    if(name == null) { editorFrameSymbolLibrary.updateEditMenu(true, false, false, false, false, false, false, false, false, false);  return; }
    if(name.isBlank()) { editorFrameSymbolLibrary.updateEditMenu(true, false, false, false, false, false, false, false, false, false); return; }
    // The file goes into the project directory with a .sym suffix. createNewFile returns false for
    // an existing file, so an existing file is never overwritten.
    File f = new File(Presenter.getProjectDirectory(), name + ".sym");
    //Create file
    try { if(f.createNewFile()) ; else { editorFrameSymbolLibrary.setStatusText("Cannot create a file with the given name. Seems to be no valid file name. Please try again using another name."); return; } }
    catch (IOException e) { editorFrameSymbolLibrary.setStatusText("Cannot create a file with the given name. Seems to be no valid file name. Please try again using another name."); return; }
    //write root Element
    Element root = new Element("symbollib", ArchitectureSymbol.SYMNS);
    root.addNamespaceDeclaration(Presenter.xsiNamespace);
    root.setAttribute("schemaLocation", "http://www.symbollib.example/fusasu/xml/symbollib http://www.symbollib.example/fusasu/xml/symbollib.xsd", Presenter.xsiNamespace);
    Document doc = new Document(root);
    try(FileOutputStream outst = new FileOutputStream(f))
    {
      // Writes an empty library with two-space indentation; save later rewrites it in the pretty
      // format.
      Format format = Format.getRawFormat();
      format.setIndent("  ");
      new XMLOutputter(format).output(doc, outst);
      outst.flush();
      outst.close();

      // The new file is read back through the normal constructor, so it is parsed the same way as
      // any loaded library.
      ArchSymbolFilePresenter p = new ArchSymbolFilePresenter(f);
      ArchitecturePresenter.addSymbolFile(p); //add to filetable in the main program
    
      //Open new SymFile
      p.openEditor();
    }
    catch (IOException e)
    {
      editorFrameSymbolLibrary.setStatusText("Error: Could not create symbol file '" + name + ".sym'.");
      return;
    }
    
    // Runs after the editor is open. It refreshes the file list and clears the symbol view, since
    // a new file has no symbols.
    editorFrameSymbolLibrary.updateFilesList();
    //Clear Symbols
    editorFrameSymbolLibrary.createSymbolPanels(new ArrayList<ArchitectureSymbol>());
    editorFrameSymbolLibrary.updateSymbolsList();
    editorFrameSymbolLibrary.setDefaultPropertiesPanel();
  }
  //</editor-fold>
  
  /** Returns a unique name for a new symbol. @param name The first try for the name. @return A unique name based on {@code name}. */
  private String uniqueName(final String name)
  {
    int i;
    String candidate;
    boolean unique;

    // Suffixes are always built from the original name, and the scan restarts after each
    // collision. With "Pump" and "Pump_1" present, "Pump" yields "Pump_2". The loop ends because
    // the list of names is finite.
    candidate = name;
    i = 1;
    do
    {
      unique = true;
      for(ArchitectureSymbol s: symbols)
      {
        if(s.getName().equals(candidate))
        {
          unique = false;
          candidate = name + "_" + Integer.toString(i);
          i++;
          break;
        }
      }
    } while(!unique);
    return(candidate);
  }
  
  /** Updates the modified state of the entire Symbol file depending on the modified state of the symbols. Also updates the menu enabled states. */
  final void updateFileMenuState()
  {
    // This can only set modified, never clear it; clearing happens in save and confirmSaveChanges.
    for(ArchitectureSymbol s: symbols) if(s.modified) { modified = true; break; }
    editorFrameSymbolLibrary.updateFileMenu(modified, true);
  }
  
  /** Returns true if changes were saved or discarded. Returns false if action was cancelled. */
  private boolean confirmSaveChanges()
  {
    ArrayList<String> change;
    int save;
    
    //Check if symbols have been changed
    for(ArchitectureSymbol s: symbols) if(s.modified) { modified = true; break; }

    //Ask if this symbol shall be saved
    if(modified)
    {
      change = new ArrayList<>();
      change.add(file.getName());
      save = Presenter.saveOptionsDialog(change);
      // Dialog codes: 0 saves, 1 discards, anything else cancels. A failed save returns false and
      // keeps the file marked modified.
      if(save == 0) //SAVE
      {
        modified = !save();
        if(!modified) return true; else return false;
      }
      else if(save == 1) //CONTINUE
      {
        modified = false;
        return true;
      }
      else //CANCEL = return
      {
        return false;
      }
    }
    return true;
  }
  
  /** Opens this file in editor and shows it. */
  private void openEditor()
  {
    // The frame is bound to this presenter first; then the file list, panels and properties are
    // rebuilt.
    openPresenter = this;
    editorFrameSymbolLibrary.showEditor(this);
    editorFrameSymbolLibrary.updateFilesList();
    editorFrameSymbolLibrary.createSymbolPanels(symbols);
    editorFrameSymbolLibrary.updateSymbolsList();
    editorFrameSymbolLibrary.setDefaultPropertiesPanel();
    editorFrameSymbolLibrary.setTitle("Symbol Editor: " + fileName);
    editorFrameSymbolLibrary.setStatusText("");
    editorFrameSymbolLibrary.updateFileMenu(modified, true);
    editorFrameSymbolLibrary.updateEditMenu(true, true, false, false, false, false, false, false, false, false);
  }
}
