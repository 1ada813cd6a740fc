package model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.jdom2.Element;
import org.jdom2.Namespace;

import presenter.ProgressMonitor;

import view.TextOutput;

/**
 * class CMarkovChains
 * 
 *
 */
public final class CMarkovChains implements Iterable<CMarkovChain> {
	
    /**
     * Ordered and deduplicated by CMarkovChain.comparator, not by equals. A chain that compares
     * equal to one already held is not added, and the held one keeps its flags.
     */
    private final TreeSet chains;					// set of CMarkovChain
	
	
    /**
     * constructor
     */
    public CMarkovChains() {
        this.chains = new TreeSet(CMarkovChain.comparator);
    }


    /**
     * constructor
     * 
     * @param literalPairs CLiteralPairsList list with all used CLiterals  
     * @param xmlElem Element jdom xml tree element with all values
     * @param namespace Namespace xml namespace
     */
    public CMarkovChains(CLiteralPairsList literalPairs, Element xmlElem, Namespace namespace) {		
        // Reading stops at the first MarkovChain child that yields an empty chain. The set is then
        // left empty, including chains read before it.
        this.chains = new TreeSet(CMarkovChain.comparator);
        List chainsL = xmlElem.getChildren("MarkovChain", namespace);
        Iterator it;
        CMarkovChain mc;
        
        for (it = chainsL.iterator(); it.hasNext();) {
        	mc = new CMarkovChain(literalPairs, (Element) it.next(), namespace);
            if (mc.size() == 0){
            	this.chains.clear();
            	return;
            }
            this.chains.add(mc);
        }
    }
    

    /**
     * constructor (copy)
     * 
     * @param other CMarkovChains other object for copy
     */
    private CMarkovChains(CMarkovChains other) {
        // The TreeSet(SortedSet) overload keeps the comparator. The chain objects are shared with
        // the original, so flag changes on one show in the other.
        this.chains = new TreeSet(other.chains);
    }
    
    
    /**
     * converts this object to a Element (JDom structure)
     * 
     * @param namespace Namespace used namespace
     * @return Element this object as JDom element
     */
    public final Element toElement(Namespace namespace) {
        Element sets = new Element("MarkovChains", namespace);
        
        for (Iterator<CMarkovChain> it = this.chains.iterator(); it.hasNext();) {
        	sets.addContent(it.next().toElement(namespace));
        }
        return sets;
    }
    
    
    public final Iterator<CMarkovChain> iterator() {
        return this.chains.iterator();
    }
    
    
    public final CMarkovChain getFirst() {
        // Throws NoSuchElementException on an empty set.
        return (CMarkovChain) this.chains.first();
    }

    /**
     * 
     * gives this set of chain as list
     * 
     * @return the new set as list of chains
     */
    public final ArrayList getChainsAsList() {
        // Chains are listed in comparator order.
        return new ArrayList(this.chains);
    }

    
    public final NavigableSet tailSet(CMarkovChain other, boolean inclusive) {
        // The returned view is backed by this set, so inserting or removing through it changes
        // this set.
        return this.chains.tailSet(other, inclusive);
    }
    
    
    public final void addChain(CMarkovChain other) {
        this.chains.add(other);
    }
    
    
    public final int size() {
        return this.chains.size();
    }

    
    /**
     * converts to string
     * 
     * @return String string with all elements
     */
    public final String toString() {
        String text = "";
        Iterator it;
        CMarkovChain mc;
        
        for (it = this.chains.iterator(); it.hasNext();) {
        	mc = (CMarkovChain) it.next();
        	text += mc.toString() + "\n";
        }
        return text;
    }
    
    
    /**
     * pand Markov chains
     * 
     * @param other CMarkovChains other markov chains
     * @param sequence Sequence order of the chains
     * @param built Built all chains or only relevant
     * @return CMarkovChains new markov chains
     */
    public final CMarkovChains pandMarkov(CMarkovChains other, Sequence sequence, Built built) {
        CMarkovChains res;
        Iterator itsub;
        CMarkovChain sub, othersub, nonrelsub;
        CMarkovChains res2;
    	
        // Returns null, not an empty set, when either operand is empty; callers must check for
        // null.
        if(this.chains.isEmpty())
    		return null;
    	
    	if(other.chains.isEmpty())
    		return null;
    	
    	res = new CMarkovChains();
    	for (itsub = this.chains.iterator(); itsub.hasNext();) {
    		sub = (CMarkovChain) itsub.next();

    		// PAND of all chains of this set (OR) with all chains of other (OR)
    		for (Iterator<CMarkovChain> itother = other.iterator(); itother.hasNext();) {
    			othersub = itother.next();
				res2 = sub.mergeChains(othersub, sequence);
    			res.chains.addAll(res2.chains);
				
				// Chains from the reversed merge are kept but marked as contributing to neither
				// unavailability nor occurrence rate.
				if (built == Built.ALSO_NONREL){
					// The reversed merge uses THIS_FIRST_OR_SIMULTANEAOUS only when the requested
					// order is THIS_FIRST, and THIS_FIRST otherwise.
					if (sequence == Sequence.THIS_FIRST)
						res2 = othersub.mergeChains(sub, Sequence.THIS_FIRST_OR_SIMULTANEAOUS);
					else
						res2 = othersub.mergeChains(sub, Sequence.THIS_FIRST);

					for (Iterator<CMarkovChain> it2 = res2.iterator(); it2.hasNext();) {
						nonrelsub = it2.next();
	    				nonrelsub.contribUnavailability = false;
    					nonrelsub.contribOccurrenceRate = false;
					}
					// addAll bypasses orMarkov, so nothing is minimised here. A reversed chain
					// that compares equal to a chain already in res is not added.
					res.chains.addAll(res2.chains);
				}
    		}
    	}
		return res;
    }
    
    
    /**
     * Like pandMarkov, returns null when either operand is empty. Results are inserted through
     * orMarkov, so superseded chains are pruned and the flags of duplicates are merged.
     */
    public final CMarkovChains andMarkov(CMarkovChains other) {
        CMarkovChains res;
        Iterator itsub;
        CMarkovChain sub, othersub;
    	
    	if(this.chains.isEmpty())
    		return null;
    	
    	if(other.chains.isEmpty())
    		return null;
    	
    	res = new CMarkovChains();
    	for (itsub = this.chains.iterator(); itsub.hasNext();) {
    		sub = (CMarkovChain) itsub.next();

    		// AND of all chains of this set (OR) with all chains of other (OR)
    		for (Iterator<CMarkovChain> itother = other.iterator(); itother.hasNext();) {
    			othersub = itother.next();

	    		// add all combinations with PAND in both sequences
				for (Iterator<CMarkovChain> it2 = sub.mergeChains(othersub, Sequence.THIS_FIRST_OR_SIMULTANEAOUS).iterator(); it2.hasNext();)
					res.orMarkov(it2.next());
				for (Iterator<CMarkovChain> it2 = othersub.mergeChains(sub, Sequence.THIS_FIRST).iterator(); it2.hasNext();)
					res.orMarkov(it2.next());
    		}
    	}
		return res;
    }
    
    
    /**
     * An empty set yields an empty set. A null from toNegatedChains for any chain makes the whole
     * negation return null.
     */
    public final CMarkovChains negateMarkov() {
        CMarkovChains res, res2;
        Iterator itsub;
        CMarkovChain sub;
    	
    	res = new CMarkovChains();
    	for (itsub = this.chains.iterator(); itsub.hasNext();) {
			sub = (CMarkovChain) itsub.next();
			// The first chain whose negation is non-empty seeds the result; until then every chain
			// is tried as the seed.
			if(res.chains.isEmpty()) {
				res = sub.toNegatedChains();
				if(res == null)
					return null;
			} else {
				res2 = sub.toNegatedChains();
				if(res2 == null)
					return null;
				if ((res = res.pandMarkov(res2, Sequence.THIS_FIRST, Built.ALSO_NONREL)) == null) return null;
			}
    	}
    	return res;
    }
	
    
    /**
     * Adds a Markov chain to the Markov Chains.
     * 
     * @param curchain the Markov chain to be inserted
     * @return true (inserted), false (discarded)
     */
    public final boolean orMarkov(CMarkovChain curchain) {
    	CMarkovChain othersub;
    	boolean bsource;
    	boolean bdest;
    	CMarkovChain.TestRelationResult res;
    	Iterator<CMarkovChain> itset;
    	
    	// check if chain already exists
    	bsource = curchain.contribUnavailability || curchain.contribOccurrenceRate;
    	// Fast path: floor gives the greatest held chain not above curchain under the comparator,
    	// and only an exact literal match there is merged. Flags are ORed, so a duplicate never
    	// loses a contribution.
    	othersub = (CMarkovChain) this.chains.floor(curchain);
		if(othersub != null && othersub.literals.equals(curchain.literals)){
			// chain already exists
			othersub.contribOccurrenceRate |= curchain.contribOccurrenceRate;
			othersub.contribUnavailability |= curchain.contribUnavailability;
			return false;
		}

		// compare new chain with others from the set
    	for (itset = this.chains.iterator(); itset.hasNext();) {
    		othersub = itset.next();
        	bdest = othersub.contribUnavailability || othersub.contribOccurrenceRate;
        	
    		// CH1 is the held chain and CH2 the new one in the relation results below.
    		res =  CMarkovChain.testRelation(othersub, curchain);
        	// When the held chain contributes, it gives way only for EQUAL_CH2_PREF, or for
        	// CH1MORECOND and CH1APPENDED when the new chain contributes. CH2MORECOND and
        	// CH2APPENDED reject the new chain.
        	if(bdest){
        		switch(res) {
		            case EQUAL:
					case EQUAL_CH1_PREF:
		            	othersub.contribOccurrenceRate |= curchain.contribOccurrenceRate;
		            	othersub.contribUnavailability |= curchain.contribUnavailability;
		            	return false;		// return if already exists
					case EQUAL_CH2_PREF:
		            	curchain.contribOccurrenceRate |= othersub.contribOccurrenceRate;
		            	curchain.contribUnavailability |= othersub.contribUnavailability;
		            	// The method returns right after the add below and never touches the
		            	// iterator again, which avoids a ConcurrentModificationException.
		            	itset.remove();
		            	this.chains.add(curchain);
		            	return true;
		            case CH1MORECOND:
		            	//insert only if second has also additional failures
		            	if(!bsource)
		            		return false;
		            	break;
		            case CH2MORECOND:
		            	return false;
		            case CH1APPENDED:
		            	//insert only if second has also additional failures
		            	if(!bsource)
		            		return false;
		            	break;
		            case CH2APPENDED:
		            	return false;
		            default:
		            	continue;
		            }
        	} else {
        		// When the held chain contributes nothing, it is also removed for CH2MORECOND and
        		// CH2APPENDED. Its flags are not carried over on replacement.
        		switch(res) {
	            case EQUAL:
	            case EQUAL_CH1_PREF:
	            	// return if already exists
	            	othersub.contribOccurrenceRate |= curchain.contribOccurrenceRate;
	            	othersub.contribUnavailability |= curchain.contribUnavailability;
		            	return false;
	            case EQUAL_CH2_PREF:
	            	itset.remove();
	            	this.chains.add(curchain);
	            	return true;
	            case CH1MORECOND:
	            	//insert only if second has also additional failures
	            	if(!bsource)
	            		return false;
	            	break;
	            case CH2MORECOND:
	            	// delete chains with larger causes with lower relevance from set
	            	itset.remove();
	            	continue;
	        	case CH1APPENDED:
	            	//insert only if second has also additional failures
	            	if(!bsource)
	            		return false;
	            	break;
	        	case CH2APPENDED:
	        		break;
	        	default:
	        		continue;
            	}        		
        	}
        	// Reached only through break: the held chain is superseded and removed. The loop goes
        	// on, so one new chain can remove several held chains.
        	itset.remove();
    	}

    	// no existing element: insert the chain
    	this.chains.add(curchain);
    	return true;
    }
    
    
    /**
     * Each FinalChainTypes value stops the pipeline at a later step. Returns null on a conversion
     * error, a failed harmonisation or cancellation, and every return after createSublevel closes
     * that level.
     */
    public final CMarkovChains createFinalChains(FinalChainTypes chaintype, boolean binclude_noncon, ProgressMonitor monitor) {
    	CMarkovChains resultset, tchainset, harmchainset, additionalchainset, res;
    	Iterator it, it2, itSchains;
    	CMarkovChain curold2chain, curnewtchain;
    	CMarkovChain othertresult;
    	CLiteral curthisliteral;
    	boolean binsert;
    	ArrayList combinedSchains;
    	double doublevar;
    	double numprixtask = 0;
    	double maxprixtask = 0;
    	int maxnumsublevels;
    	
    	// 1. transfer unchanged for CHAINS
    	if(chaintype == FinalChainTypes.BASIC)
    		return new CMarkovChains(this);

    	// The ordinal is used as the number of progress tasks, so the enum's declaration order
    	// matters. Without binclude_noncon the two complete-chain tasks are not counted, e.g.
    	// ordinal 6 gives 4 tasks.
    	maxnumsublevels = chaintype.ordinal();
    	if(maxnumsublevels >= 5){
    		// remove numsublevels of complete chains if not complete
    		if(!binclude_noncon)
    			maxnumsublevels = maxnumsublevels - 2;
    	}
    	
    	monitor.createSublevel("Create final chains...", maxnumsublevels);

    	// 2. CHAINS to T-CHAINS
    	monitor.nextTask("Create T-chains ...");

		// convert all chains to t-chains
		// if a problem occurs while unifying -> error
		tchainset = new CMarkovChains();
		// convert all chains of the set
		for (it = this.chains.iterator(); it.hasNext();) {
			curold2chain = (CMarkovChain) it.next();
			
			// if the first literal of the chain is a condition, 
			// the chain cannot be converted to the t-chain and an error occurs.
			if(curold2chain.get(0).isCondition()){
				TextOutput.addText("Error: Chain starts with condition '" + curold2chain.get(0).getName() +
						"'. Cannot convert to Markov model.",
		                TextOutput.TextCategories.Error);
				tchainset = null;
				break;
			}
			
			// 1st: unify
			curnewtchain = new CMarkovChain(curold2chain.size(), curold2chain.getUnifiedLiteralsList(),
					    						curold2chain.contribUnavailability, curold2chain.contribOccurrenceRate);
			// conver t-chain, transfer
			for(int i = 0; i < curold2chain.size(); i++) {
				curthisliteral = curold2chain.get(i);
				if(curthisliteral.isNormal()){
					if(curthisliteral.isCondition()){
						// conditions must either be alone or completed with another condition if for using in post_process
						// e.g. A - B - BC -> AB - BC - ABC
						// e.g. AC - B - D - BC -> AB - ABC - BC (!)
						binsert = true;
						// If the current prefix contains the normal literals of an existing
						// t-chain ending in this condition, no new t-chain is added. An existing
						// one that contains the current prefix is removed instead.
						for(it2 = tchainset.iterator(); it2.hasNext();) {
							othertresult = (CMarkovChain) it2.next();
							if(othertresult.size()-1 == curnewtchain.size())
								continue;
							// Identity comparison: the condition matches only when both chains
							// hold the same CLiteral object.
							if((othertresult.get(othertresult.size()-1)) == curthisliteral){
								// chain is superset
								if(curnewtchain.containsNormal(othertresult, othertresult.size()-2)){
									binsert = false;
									break;
								}
								// chain is subset --> delete
								if(othertresult.containsNormal(curnewtchain, curnewtchain.size()-1))
									it2.remove();
							}
						}
						if(binsert) {
							// add current chain + condition as alone
							othertresult = new CMarkovChain(curnewtchain);
							othertresult.addLiteral(curthisliteral);		// add condition
							tchainset.addChain(othertresult);
						}
						continue;
					} 
					// Only normal non-condition literals extend the prefix. A condition yields its
					// own t-chain and does not stay in the prefix.
					curnewtchain.addLiteral(curthisliteral);
				}
				// ignore all non-normal; conditions (added above),  non-condition probfacts are ignored 
			}
		}
		resultset = tchainset;
		// conversion failed
		if(resultset == null){
			monitor.finishLevel();
			return null;
		}
		if(chaintype == FinalChainTypes.TCHAINS){
			monitor.finishLevel();
			return resultset;
		}

		// 3. T-CHAINS to HARMONIZED-T-CHAINS
		monitor.nextTask("Harmonize conditions ...");
		
		harmchainset = this.harmonizeChains(tchainset, monitor);
		if(harmchainset == null){
			monitor.finishLevel();
			return null;
		}
		if(chaintype == FinalChainTypes.BASIC_HARMONIZED){
			monitor.finishLevel();
			return harmchainset;
		}
		resultset = harmchainset;
		
		// 4. HARMONIZED to COMPLETE
		if(binclude_noncon) {
			// get all chains which contribute to unavailability and build combinations of all R-chains
			ArrayList rchainsSch, curoldSchain;
			
			// delete old combinations
			additionalchainset = new CMarkovChains();
			rchainsSch =  new ArrayList();

			// calculate chains out of S-chains
			// all combined chains of incomplete chains have to be checked
			doublevar = 0;
			monitor.nextTask("Creating complete chains ...");

			// 1st: check all chains and transfer all contributing chains to R-chains
			monitor.createSublevel("Determine complete Markov chains...", 2);	
			monitor.nextTask("Determine complete Markov chains...");
			// Cancelling here closes both the inner sublevel and the main level.
			for (it = harmchainset.chains.iterator(); it.hasNext();) {
				if(monitor.isCancelled()){
					// finish sublevel and main level
					monitor.finishLevel();
					monitor.finishLevel();
					return null;
				}

				curold2chain = (CMarkovChain) it.next();
				monitor.setTaskProgress(doublevar++ / harmchainset.chains.size());
				if(curold2chain.isContribUnavailability())
					rchainsSch.add(curold2chain);

				// combine current with later
	            for (it2 = harmchainset.chains.tailSet(curold2chain, false).iterator(); it2.hasNext();) {
					curoldSchain = curold2chain.combineChains(0, (CMarkovChain) it2.next(), 0);
					additionalchainset.chains.addAll(curoldSchain);
				}
	        }
	        // Complete chains are added to a copy of the harmonised set and checked against the
	        // contributing chains in rchainsSch.
	        res = new CMarkovChains(harmchainset); 
	        
			// 2nd: additional S chains are all chains in the additional set
			monitor.nextTask("Create set of complete Markov chains...");
			doublevar = 0;
			maxprixtask = additionalchainset.size();
			for (itSchains = additionalchainset.iterator(); itSchains.hasNext();) {
				if(monitor.isCancelled()){
					// finish sublevel and main level
					monitor.finishLevel();
					monitor.finishLevel();
					return null;
				}
				
				curold2chain = (CMarkovChain) itSchains.next();
				// maxprixtask is 0 only for an empty set, and then the loop body never runs.
				numprixtask = doublevar++ / maxprixtask;
				monitor.setTaskProgress(numprixtask);
				res.addCompleteChain(curold2chain, rchainsSch);
			}
			monitor.finishLevel();
			resultset = res;

			// 2. make all chains Harmonized-T-Chains again
			if(chaintype == FinalChainTypes.COMPLETE){
				monitor.finishLevel();
				return resultset;
			}

			// 3. HARMONIZED-T-CHAINS
			monitor.nextTask("Harmonize complete chains ...");
			// Harmonised again against the original t-chains, not against the harmonised ones.
			res = resultset.harmonizeChains(tchainset, monitor);
			if(res == null){
				monitor.finishLevel();
				return null;
			}
			
			// 4. COMPLETE HARMONIZED
			if(chaintype == FinalChainTypes.COMPLETE_HARMONIZED){
				monitor.finishLevel();
				return res;
			}
			resultset = res;
		}

		// 5. Normal-Common-Cause chains
		monitor.nextTask("Creating normal event common cause chains ...");
		doublevar = 0;
		maxprixtask = resultset.size();
		additionalchainset = new CMarkovChains();
		for (it = resultset.iterator(); it.hasNext();) {
			if(monitor.isCancelled()){
				monitor.finishLevel();
				return null;
			}
			
			curold2chain = (CMarkovChain) it.next();
			numprixtask = doublevar++ / maxprixtask;
			monitor.setTaskProgress(numprixtask);
			// Each chain gets a fresh result list. Its combinations go through orMarkov, so they
			// are minimised among themselves.
			curold2chain.createNormalEventCommonCauseChains(tchainset, 0,
					new CMarkovChain(curold2chain.size(), curold2chain.getUnifiedLiteralsList(),
		    							curold2chain.isContribUnavailability(), curold2chain.isContribOccurrenceRate()),
		    							combinedSchains = new ArrayList());

			for (itSchains = combinedSchains.iterator(); itSchains.hasNext();) {
				additionalchainset.orMarkov((CMarkovChain) itSchains.next());
			}
		}
		// 6. if normal-commoncause chains
		if(chaintype == FinalChainTypes.NORMAL_COMMON_CAUSE_ONLY){
			monitor.finishLevel();
			return additionalchainset; 
		}
		// addAll does not minimise against the chains already present, and chains comparing equal
		// to a held one are left out.
		resultset.chains.addAll(additionalchainset.chains);
		
		// 7. Condition-Common-Cause chains
		doublevar = 0;
		maxprixtask = resultset.size();

		additionalchainset = new CMarkovChains();
		monitor.nextTask("Creating conditions common cause chains ...");
		// This pass also covers the common-cause chains added in step 5.
		for (it = resultset.iterator(); it.hasNext();) {
			if(monitor.isCancelled()){
				monitor.finishLevel();
				return null;
			}
			
			curold2chain = (CMarkovChain) it.next();
			numprixtask = doublevar++ / maxprixtask;
			monitor.setTaskProgress(numprixtask);
	        
			curold2chain.createConditionCommonCauseChains(0,
					new CMarkovChain(curold2chain.size(), curold2chain.getUnifiedLiteralsList(),
		    							curold2chain.isContribUnavailability(), curold2chain.isContribOccurrenceRate()),
		    							combinedSchains = new ArrayList());
			for (itSchains = combinedSchains.iterator(); itSchains.hasNext();) {
	        	additionalchainset.orMarkov((CMarkovChain) itSchains.next());
			}
		}
		// 8. if condition-commoncause chains
		if(chaintype == FinalChainTypes.CONDITION_COMMON_CAUSE_ONLY){
			monitor.finishLevel();
			return additionalchainset;
		}
		monitor.nextTask("Creating final chains ...");
		resultset.chains.addAll(additionalchainset.chains);
        
		monitor.finishLevel();
    	return resultset;
    }
    
    
    /**
     * Returns null for a null monitor, on cancellation, or when any chain cannot be harmonised;
     * otherwise a new set. Every return after createSublevel closes that level.
     */
    private CMarkovChains harmonizeChains(CMarkovChains addsets, ProgressMonitor monitor) {
    	CMarkovChains resultset;
    	ArrayList harmsets;
    	LinkedList list;
    	Iterator it;
    	ListIterator listit;
    	CMarkovChain curSchain, curprevious, curnext;
    	double doublevar, numprixtask, maxprixtask;
    	
    	if(monitor == null)
    		return null;
		resultset = new CMarkovChains();
		doublevar = 0;
		maxprixtask = this.chains.size();
		monitor.createSublevel("Determine harmonized chains...", 2);	
		monitor.nextTask("Determine harmonized chains...");
		
		for (it = this.chains.iterator(); it.hasNext();) {
			if(monitor.isCancelled()){
				monitor.finishLevel();
				return null;
			}
			
			curSchain = (CMarkovChain) it.next();
			numprixtask = doublevar++ / maxprixtask;
			monitor.setTaskProgress(numprixtask);
			if((harmsets = curSchain.harmonizeConditions(addsets)) == null){
				monitor.finishLevel();
				return null;
			}
			resultset.chains.addAll(harmsets);
		}
		
		//remove failure chains with same startpoint as additional chain
		curprevious = null;

		// Copied to a LinkedList so chains can be removed while each is compared with its
		// neighbours in comparator order.
		list = new LinkedList(resultset.chains);
		monitor.nextTask("Remove invalid chains...");
		doublevar = 0;
		maxprixtask = list.size();
		for(listit = list.listIterator(); listit.hasNext();){
			if(monitor.isCancelled()){
				monitor.finishLevel();
				return null;
			}
			
			numprixtask = doublevar++ / maxprixtask;
			monitor.setTaskProgress(numprixtask);
			curSchain = (CMarkovChain) listit.next();
			
			// Dropped when the last kept chain contributes to unavailability and equalsStart
			// matches it over that chain's size minus one.
			if(curprevious != null && curprevious.contribUnavailability
					&& curprevious.equalsStart(curSchain, curprevious.size()-1)){
				listit.remove();
				continue;
			}
			// A non-contributing chain is dropped when equalsStart matches the next chain against
			// it in the same way.
			if(!curSchain.contribUnavailability && listit.hasNext()){
				curnext = (CMarkovChain) list.get(listit.nextIndex());
		    	if(curnext.equalsStart(curSchain, curSchain.size()-1)){
		    		listit.remove();
					continue;
		    	}
			}
	        // Only kept chains become the reference for the next comparison.
	        curprevious = curSchain;
	    }
	    // transfer all chains from list to cmarkovchains
		resultset = new CMarkovChains();
	    resultset.chains.addAll(list);
		monitor.finishLevel();
	    return resultset;
    }
    
    
    /**
     * Returns false for null, empty or already held chains, judged by the comparator. Equal,
     * more-condition and appended relations to any chain in rchain reject the new chain, most of
     * them also adding a warning through addTextIfNew.
     */
    private boolean addCompleteChain(CMarkovChain curnew, ArrayList rchain) {
    	CMarkovChain curold;
    	int addadditional = 0;
    	CMarkovChain.TestRelationResult res;

    	if(curnew == null)
    		return false;
    	if(curnew.size() == 0)
    		return false;
		if(this.chains.contains(curnew))
			return false;
    	for (Iterator<CMarkovChain> it = rchain.iterator(); it.hasNext();) {
    		curold = it.next();
    		res =  CMarkovChain.testRelation(curold, curnew);

    		switch(res){
		        case EQUAL:
		        case EQUAL_CH1_PREF:
		            return false;
		        case EQUAL_CH2_PREF:
		            TextOutput.addTextIfNew("Warning: Some invalid chain has been created while creating complete Markov chains. " +
		                    "This should not happen. Please check Markov model carefully.",
		                    TextOutput.TextCategories.Warning);
		            return false;
		        case CH1MORECOND:
		            TextOutput.addTextIfNew("Warning: Some invalid chain has been created while creating complete Markov chains. " +
		                    "This should not happen. Please check Markov model carefully.",
		                    TextOutput.TextCategories.Warning);
		            return false;
		        case CH2MORECOND:
		            TextOutput.addTextIfNew("Warning: Some invalid chain has been created while creating complete Markov chains. " +
		                    "This should not happen. Please check Markov model carefully.",
		                    TextOutput.TextCategories.Warning);
		            return false;
		        case CH2APPENDED:
		            return false;
		        case CH1APPENDED:
		            TextOutput.addTextIfNew("Warning: Obviously a chain in the set of minimal relevant chains is not minimal. " +
		                    "This should not happen. Please check Markov model carefully.",
		                    TextOutput.TextCategories.Warning);
		            return false;
		            
		        // The COND_MISSING cases warn but keep scanning.
		        case CH2COND_MISSING:
		            TextOutput.addTextIfNew("Warning: Some invalid chain has been created while creating complete Markov chains. " +
		                    "This should not happen. Please check Markov model carefully.",
		                    TextOutput.TextCategories.Warning);
		            break;		// may add contribution

		        case CH1COND_MISSING:
		            TextOutput.addTextIfNew("Warning: Some invalid chain has been created while creating complete Markov chains. " +
		                    "This should not happen. Please check Markov model carefully.",
		                    TextOutput.TextCategories.Warning);
		            break;		// may add contribution
		        
    			// Flags are assigned, not ORed. With several such matches, the last one in rchain
    			// order wins.
    			case CH2INSERTIONS_ONLY:
    				// take over Unavailability of the relevant chain
    				curnew.contribUnavailability = curold.contribUnavailability;
    				// take over Occurrence Rate of the relevant chain
    				curnew.contribOccurrenceRate = curold.contribOccurrenceRate;
    				addadditional = 1;
    		}
    	}
		// Without any CH2INSERTIONS_ONLY match, the chain is added as contributing to nothing.
		if(addadditional == 0){
			curnew.contribOccurrenceRate = false;
			curnew.contribUnavailability = false;
		}
    	// add new chain
    	return this.orMarkov(curnew);
    }
    
    
    public final int getMaximumChainLength() {
        // Yields 0 for an empty set.
        int maxLength = 0;
        CMarkovChain mchain;
        
        for (Iterator itsub = this.chains.iterator(); itsub.hasNext();) {
            mchain = (CMarkovChain) itsub.next();
            if (mchain.size() > maxLength) {
                maxLength = mchain.size();
            }
		}
		return maxLength;
	}

    /** order of the chains in pandMarkov: this set's chains first, or first or at the same time */
    public enum Sequence { THIS_FIRST, THIS_FIRST_OR_SIMULTANEAOUS }

    /** pandMarkov also builds the reversed orders as chains contributing to nothing, or not */
    public enum Built { ALSO_NONREL, ONLY_REL }

    /** the step at which createFinalChains stops; the order gives the number of progress tasks */
    public enum FinalChainTypes { BASIC, TCHAINS, BASIC_HARMONIZED, COMPLETE, COMPLETE_HARMONIZED,
        NORMAL_COMMON_CAUSE_ONLY, CONDITION_COMMON_CAUSE_ONLY, FINAL }


    /**
     * get LiteralPairsList
     * 
     * @return CLiteralPairsList pairs list
     */
    public final CLiteralPairsList getLiteralPairsList() {
        if ((this.chains == null) || this.chains.isEmpty()) {
            return null;
        }
        
        // Taken from the first chain in comparator order.
        return ((CMarkovChain) this.chains.first()).getUnifiedLiteralsList();
    }

}
