package model;

/** informed when computed probabilities of the source become invalid */
public interface IProbabilityChangeListener
{
	void pChanged(Object source);
}
