package model;

/**
 * Anything that can stand as a top event and give the results of its evaluation.
 */
public interface ITopEvent {

	/**
	 * @return the system model that holds the results
	 */
	CSystemModel getSystemModel();

	/**
	 * @return the mean unavailability over mission time
	 */
	double getQ_mean();

	/**
	 * @return the maximum unavailability over mission time
	 */
	double getQ_max();

	/**
	 * @param t the time [h]
	 * @return the unavailability at time t
	 */
	double getQ_t(double t);

	/**
	 * @return the mean occurrence rate h
	 */
	double geth_mean();

	/**
	 * @param t the time [h]
	 * @return the occurrence rate at time t
	 */
	double geth_t(double t);

	/**
	 * @return the failure probability at the end of mission time
	 */
	double getF_T();
}
