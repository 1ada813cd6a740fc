package model;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Base of all model events. The status stays UNDEF until a constructor that receives a non-null
 * model finishes.
 */
abstract public class CEvent
{
    /***************************************************************************************************
    ** Constants
    ***************************************************************************************************/

	/** Key describing the name */
	protected  static final String	NAME_KEY  = "NAME" ;
   
    /***************************************************************************************************
    ** Variables
    ***************************************************************************************************/

   
   protected Element 					loadXML             = null  ;  /** XML element representing this object on load */
   protected IVisParams	     			visParams           = null  ;  /** Visualisation parameters */
   /**
    * UNDEF marks an event built without an owning model. Every constructor that gets a model sets
    * OK.
    */
   protected CEvent$ConstructionStates	status              = CEvent$ConstructionStates.UNDEF ; /** Status of event (Construction, usable, ) */
   public    CModel     				owningModel         = null  ;  /** Access link to model */

   /**
    * Starts false for every instance, including copies. Only setChanged sets it and only
    * resetChanged clears it.
    */
   private boolean                      changed             = false ;  /** True if attributes of this event have been changed */
   
   /***************************************************************************************************
   ** Constructors
   ***************************************************************************************************/

   // Only for internal use; without a model the status stays UNDEF
   CEvent()
   {
        status = CEvent$ConstructionStates.UNDEF  ;
   }
   
   /**
    * A copy gets its own duplicate of the visualisation parameters, but shares the same loadXML
    * element. Its changed flag starts false even if the source was changed.
    */
   public CEvent( CEvent event )
   {
    	owningModel         = event.owningModel ;
    	// If the source has no model, the copy keeps only the null owner and status stays UNDEF.
    	if( null ==  owningModel )   return ;
        loadXML             = event.loadXML ;
        if( event.visParams != null )
        {
            visParams       = event.visParams.duplicate() ;
        }
        status              = event.status ;
  
   }

   public CEvent( CModel model )
   {
        owningModel = model  ;
        // Without a model the event is left with status UNDEF.
        if( null == owningModel )  return ;
        status      = CEvent$ConstructionStates.OK ;
   }
   
   public CEvent( CModel model, Element loadXML, Namespace manModNamespace, IVisParamsLoader visParamsLoader )
   {
        owningModel = model  ;
        // Without a model, loadXML and visParams are not read and status stays UNDEF.
        if( null == owningModel )  return ;
        this.loadXML                = loadXML ;
        
        // A null loader leaves visParams null, so toElement writes no visualisation child.
        if( null != visParamsLoader )
        {
            visParams = visParamsLoader.loadVisParams(loadXML) ;
        }
        status                      = CEvent$ConstructionStates.OK ;
   }

    /***************************************************************************************************
    ** Methods
    ***************************************************************************************************/

    /******************************************** getName *********************************************/
    /**
    *  @return local name of Object
    */
    abstract public String getName();

    /****************************************** getDescription ****************************************/
    /**
    *  @param language Language of description
    *  @return Description of constants value; null - no description defined for this language
    */
    abstract public String getDescription( String language );

    /********************************************* toElement **********************************************/
    /**
    *  @param manModNamespace Namespace of ManMod
    *  @param elementName Name of the new node
    *  @return Data of the object as a new element object
    */
    public Element toElement( Namespace manModNamespace, String elementName )
    {
        Element     element ;

        // Only the element and the optional visualisation child are written here.
        element = new Element( elementName, manModNamespace ) ;


        if( null != visParams )
            element.addContent(visParams.toElement(manModNamespace));

        return element ;
    }

    /******************************************  setOwningModel *****************************************/
    /**
    *  Set or reset owning model
    *  @param  model New owner model
    *  @return true if value really changed
    */
    public boolean setOwningModel( CModel model )
    {
        // Compares by reference, so an equal but distinct model still counts as a change. Setting
        // the owner does not mark the event changed.
        if( model == owningModel )  return false ;
        owningModel = model ;
        return true ;
    }

    /**************************************** getVisParams ***************************************************/
    /**
    *  @return Visualization parameters of this event
    */
    public final IVisParams getVisParams() { return visParams ; }

    /**************************************** setVisParams ***************************************************/
    /**
    *  @param visParams Visualization parameters of this event
    */
    public final void setVisParams( IVisParams visParams )
    {
        this.visParams = visParams ;
        setChanged() ;
    }

    /************************************************ setChanged *****************************************/
    /**
    *  Set changed if value of this event changed
    *  @return True if value really changed
    */
    public final boolean setChanged()
    {
        // Only the first change after a reset reaches the owning model. Later calls return false
        // until resetChanged.
        if( changed )  return false ;
        changed = true ;
        // With no owning model, the flag is set locally only.
        if( null != owningModel )  owningModel.setChanged() ;
        return true ;
    }

    /************************************ resetChanged *******************************************/
    /**
    *  Reset changed value
    */
    protected final void resetChanged() { changed = false ; }

    /********************************************* getOwningModel ********************************************/
    /**
    *  @return Owner Model of this event
    */
    public final CModel getOwningModel() { return owningModel ; }
    
   
    /************************************* getStatus ******************************************/
    /**
    *  @return Status of event
    */
    public final CEvent$ConstructionStates getStatus() { return status ; }

    /************************************* getLoadElement ******************************************/
    /**
    *  @return XML Element representing this object on load, or null if object was not loaded
    */
    public final Element getLoadElement() { return loadXML ; }
}
