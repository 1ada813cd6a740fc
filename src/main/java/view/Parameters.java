package view;

/**
 * The values a time-based chart draws: h, f, w, F, N, Q, A of a system model's transient results
 * and the natural values of a component (hd, phid, Phid, R, MTTF, MTTFd, lambda_eff,
 * lambda_effd). Axis.ParamSides gives the side of each.
 */
public enum Parameters {
	h("1/h"), f("1/h"), w("1/h"), F("1"), N("1"), Q("1"), A("1"), hd("1/h"), phid("1/h"), Phid("1"), R("1"), MTTF("h"), MTTFd("h"),
	lambda_eff("1/h"), lambda_effd("1/h"), DEFAULT("1");

	/**
	 * Unit of the values; "1" if they have none.
	 */
	final String unit;

	Parameters(String unit) {
		this.unit = unit;
	}
}
