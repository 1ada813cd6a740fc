package model.architecture;

import java.util.ArrayList;

import model.CGenericBasicEvent;
import model.faulttree.CGateEvent;

/** A fault tree event with name and gate type (or null index if basic event) */
public final class FtEvent
{
	/** gate name string */
	private final String gateName;
	/** gate type or null if basic event */
	CGateEvent.GateTypes gateType;
	/** gate description - usually failure effects */
	private final String description;
	/** basic event and suffix or null indices if combined event */
	private final CGenericBasicEvent gbe;
	private final String suffix;
	/** children array list (null if basic event) */
	ArrayList<FtEvent> children;
	/** combination M value */
	final int combM;
	/** reference tree name, gate name pair and transfer extension (if transfer in gate) */
	String refTreeName;
	String refGateName;
	String transferExtension;
	/** hash code */
	int hash;
	/** cached leaf count, negative until computed */
	private int cachedLeafCount = -1;
	/** reference count for multiple use */
	int count = 1;
	/** id text */
	String text = "";
	
	// basic event
	/** Basic event, hash code multiplied by the suffix hash
	 * @param gbe */
	FtEvent(final CGenericBasicEvent gbe, final String suffix)
	{
		this.gbe = gbe;
		this.suffix = suffix;
		combM = 0;
		gateName = null;
		gateType = null;
		description = null;
		children = null;
		refTreeName = refGateName = transferExtension = null;
		// The hash is the event id times the suffix hash. For example, id 7 with a suffix hashing
		// to 3 gives 21. A null suffix throws here.
		hash = gbe.getID();
		hash = hash * this.suffix.hashCode();
	}	

	// gate
	/** Gate event
	 * @param gateName
	 * @param gateType
	 * @param description
	 */
	FtEvent(String gateName, CGateEvent.GateTypes gateType, String description)
	{
		gbe = null;
		suffix = null;
		combM = 0;
		this.gateName = gateName;
		this.gateType = gateType;
		this.description = description;
		children = new ArrayList<>();
		// The hash stays 0 for gates, so all gates share one hash value and equals decides.
		refTreeName = refGateName = transferExtension = null;
		
	}	

	// combination trigger
	/** Combination trigger event leading to a combination of events (n over m) out of multiple children
	 * @param gateName
	 * @param m
	 * @param description
	 */
	FtEvent(String gateName, int m, String description)
	{
		gbe = null;
		suffix = null;
		this.gateName = gateName;
		gateType = CGateEvent.GateTypes.COMBINATION;
		this.description = description;
		// The m of an m-out-of-n combination. The children supply n.
		this.combM = m;
		children = new ArrayList<>();
		refTreeName = refGateName = transferExtension = null;
	}	

	/** Generate a copy; children are copied if copyChildren is true, else the copy gets an empty list (null stays null)
	 * @param copyChildren true to copy children
	 * @param other the other to copy
	 */
	FtEvent(FtEvent other, boolean copyChildren)
	{
		gbe = other.gbe;
		suffix = other.suffix;
		gateName = other.gateName;
		gateType = other.gateType;
		description = other.description;
		combM = other.combM;	
		if(other.children == null)
		{
			children = null;
		}
		else if(copyChildren)
		{
			// This is a shallow copy: the new list shares the child events with the original.
			children = new ArrayList<>(other.children);
		}
		else
			children = new ArrayList<>();		
	
		refTreeName = other.refTreeName;
		refGateName = other.refGateName;
		transferExtension = other.transferExtension;
		// The leaf-count cache, count and text are not copied. The copy starts with -1, 1 and "".
		hash = other.hash;
	}
	
	/** True if basic event */
	public final boolean isBasicEvent()
	{
		return gbe != null;
	}
	
	/** True if gate/combination of children (events) */
	public final boolean isGate()
	{
		return gateType != null;
	}
	
	/** Gate type, null if basic event */
	public final CGateEvent.GateTypes getGateType()
	{
		return gateType;
	}
	
	/** Gate name, null if basic event */
	public final String getGateName()
	{
		return gateName;
	}
	
	/** Description */
	public final String getDescription()
	{
		return description;
	}
	
	/** the combination m of m/n */
	public final int getCombM()
	{
		return combM;
	}
	
	/** get number of children */
	public final int getNChildren()
	{
		if (children == null)
			return 0;
		return children.size();
	}
	/** Get child branch
	 * @param i 
	 * @return child or null if basic event
	 */
	public final FtEvent getChild(final int i)
	{
		if (children == null)
			return null;
		return children.get(i);
	}
	
	/** Reference tree name if transfer in gate */
	public final String getRefTreeName()
	{
		return refTreeName;
	}
	
	
	
	/**Reference gate name if transfer in gate*/
	public final String getRefGateName()
	{
		return refGateName;
	}

	/** Transfer extension */
	public final String getTransferExtension()
	{
		return transferExtension;
	}
	
	/**Basic event, null if gate*/
	public final CGenericBasicEvent getGbe()
	{
		return gbe;
	}
	
	/**Suffix of the basic event */
	public final String getSuffix()
	{
		return suffix;
	}
	
	/**Compare event branches
	 * @param o other
	 * @return true if equal */
	@Override
	public final boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		if (!(o instanceof FtEvent))
			return false;
		
		FtEvent other = (FtEvent)o;
		if (gbe != null)
		{
			// Basic events match on the same event instance and an equal suffix.
			if (gbe != other.gbe || !suffix.equals(other.suffix))
				return false;
		}
		else
		{
			if (gateType != other.gateType)
				return false;
			if (!gateName.equals(other.gateName))
				return false;
			// Transfer-in gates compare only name and reference data, not children. A null
			// reference name makes this unequal to any other instance.
			if (gateType == CGateEvent.GateTypes.TRANSFER_IN)
			{
				if (refTreeName == null)
					return false;
				if (!refTreeName.equals(other.refTreeName))
					return false;
				if (refGateName == null)
					return false;
				if (!refGateName.equals(other.refGateName))
					return false;
				if (transferExtension == null)
				{
					if (other.transferExtension == null)
						return true;
					return false;
				}
				return transferExtension.equals(other.transferExtension);
			}
			// Children are compared in order and recursively, so the same children in a different
			// order are not equal.
			if (children.size() != other.children.size())
				return false;
			for (int i = 0; i < children.size(); ++i)
				if (!children.get(i).equals(other.children.get(i)))
					return false;
			if (combM != other.combM)
				return false;
		}
		return true;
	}
	
	/**return hash code 
	 * @return hash code
	 */
	@Override
	public final int hashCode()
	{
		return hash;
	}
	
	/** Count basic events below this event (cached)
	 * @return leaf count
	 */
	final int getLeafCount()
	{
		if (cachedLeafCount >= 0)
			return cachedLeafCount;
		// A basic event counts as one leaf. A gate with no children counts as zero.
		if (children == null)
		{
			cachedLeafCount = 1;
			return cachedLeafCount;
		}
		// The cache is never reset, so counting before all children are added returns a stale
		// value.
		cachedLeafCount = 0;
		for (FtEvent e : children)
			cachedLeafCount += e.getLeafCount();
		return cachedLeafCount;
	}

	static String getFailSuffix()
	{
		return failSuffix;
	}

	private static String failSuffix = " fails";

	final void addChild(FtEvent other)
	{
		// This must be called only on gate events, since basic events have a null children list.
		children.add(other);
	}
}
