package view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.StringJoiner;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import model.CModel;
import model.CSystemModel;
import model.component.CComponent;

import presenter.Presenter;
import presenter.ProjectMemberPresenter;
import presenter.ProjectModelPresenter;

/**
 * Chart of values over time: the curves of the chosen parameters against time, with one Axis on
 * each side for the chosen parameters of that side (Axis.ParamSides). Each axis has its own auto
 * or typed range. showTransientChart and showNaturalChart open it in a window.
 */
public class GenericTimebasedChartPanel extends JPanel {

	/**
	 * Format of the values at the axes, also in the range fields of Axis.
	 */
	public static final NumberFormat numberFormat = new DecimalFormat("0.###E0", DecimalFormatSymbols.getInstance(Locale.US));

	/**
	 * Parameter of each row of CComponent.calcNaturalChartValues, by the ci... indices; row 0 is
	 * the time.
	 */
	private static final Parameters[] NATURAL_ROWS = { null, Parameters.h, Parameters.hd, Parameters.R, Parameters.f, Parameters.phid, Parameters.F,
			Parameters.Phid, Parameters.MTTF, Parameters.MTTFd, Parameters.lambda_eff, Parameters.lambda_effd };

	/**
	 * Room above the plot area for the titles and range fields, and below it for the time labels.
	 */
	private static final int TOP = 70, BOTTOM = 40;

	final double[] time;
	/**
	 * The curves that can be drawn, each with a value per time point.
	 */
	final EnumMap<Parameters, double[]> curves;
	final EnumSet<Parameters> chosen = EnumSet.noneOf(Parameters.class);
	/**
	 * The axis of each side, by Sides.ordinal(); null while no chosen parameter stands on that side.
	 */
	final Axis[] axes = new Axis[Sides.values().length];

	GenericTimebasedChartPanel(double[] time, EnumMap<Parameters, double[]> curves, Parameters... chosen) {
		super(null);
		this.time = time;
		this.curves = curves;
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(800, 500));
		for (Parameters p : chosen) {
			if (curves.containsKey(p)) {
				this.chosen.add(p);
			}
		}
		updateAxes();
	}

	/**
	 * Opens the chart of the active member's transient results (h, f, w, F, N, Q, A; h, F and Q
	 * chosen). A model that has no valid transient results is told in the status line instead.
	 * @return the chart, or null if there is nothing to draw
	 */
	public static GenericTimebasedChartPanel showTransientChart(ProjectMemberPresenter p) {
		CModel m = p instanceof ProjectModelPresenter ? ((ProjectModelPresenter) p).getModel() : null;
		if (!(m instanceof CSystemModel)) {
			MainWindow.setStatusText("'" + p.getMemberName() + "' has no results over time.");
			return null;
		}
		CSystemModel s = (CSystemModel) m;
		if (!s.isTransient() || !s.isValuesValid()) {
			MainWindow.setStatusText("Model '" + s.getName() + "' is not evaluated transiently: set its evaluation mode to transient and evaluate it.");
			return null;
		}
		EnumMap<Parameters, double[]> c = new EnumMap<Parameters, double[]>(Parameters.class);
		double[] h = s.gethVect(), q = s.getQVect();
		put(c, Parameters.h, h);
		put(c, Parameters.f, s.getfVect());
		put(c, Parameters.w, s.getwVect());
		put(c, Parameters.F, s.getFVect());
		put(c, Parameters.Q, q);
		if (h != null) {
			// expected number of failures up to each step, summed as getN_T does
			double[] n = new double[h.length];
			for (int i = 0; i < h.length; i++) {
				n[i] = (i == 0 ? 0 : n[i - 1]) + h[i] * s.getIntervalTime();
			}
			c.put(Parameters.N, n);
		}
		if (q != null) {
			double[] a = new double[q.length];
			for (int i = 0; i < q.length; i++) {
				a[i] = 1 - q[i];
			}
			c.put(Parameters.A, a);
		}
		if (c.isEmpty()) {
			MainWindow.setStatusText("Model '" + s.getName() + "' has no transient values above 0.");
			return null;
		}
		return show("Transient results of '" + s.getName() + "'", s.getTimeVect(), c, Parameters.h, Parameters.F, Parameters.Q);
	}

	/**
	 * Opens the chart of the natural values of the active member, a component (h and R chosen). A
	 * component that is not evaluated is told in the status line instead.
	 * @return the chart, or null if there is nothing to draw
	 */
	public static GenericTimebasedChartPanel showNaturalChart(ProjectMemberPresenter p) {
		CModel m = p instanceof ProjectModelPresenter ? ((ProjectModelPresenter) p).getModel() : null;
		if (!(m instanceof CComponent)) {
			MainWindow.setStatusText("'" + p.getMemberName() + "' is no component.");
			return null;
		}
		double[][] v = ((CComponent) m).calcNaturalChartValues(0, 0);
		if (v == null) {
			MainWindow.setStatusText("Component '" + m.getName() + "' is not evaluated: evaluate it first.");
			return null;
		}
		EnumMap<Parameters, double[]> c = new EnumMap<Parameters, double[]>(Parameters.class);
		for (int i = 1; i < NATURAL_ROWS.length; i++) {
			c.put(NATURAL_ROWS[i], v[i]);
		}
		return show("Natural values of '" + m.getName() + "'", v[CComponent.ciT], c, Parameters.h, Parameters.R);
	}

	private static void put(EnumMap<Parameters, double[]> c, Parameters p, double[] values) {
		if (values != null) {
			c.put(p, values);
		}
	}

	/**
	 * Shows the chart in a window, above it a check box per parameter that draws its curve or not.
	 */
	private static GenericTimebasedChartPanel show(String title, double[] time, EnumMap<Parameters, double[]> curves, Parameters... chosen) {
		GenericTimebasedChartPanel chart = new GenericTimebasedChartPanel(time, curves, chosen);
		JPanel boxes = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (Parameters p : curves.keySet()) {
			JCheckBox box = new JCheckBox(p.name(), chart.chosen.contains(p));
			box.setForeground(color(p));
			box.addActionListener(e -> chart.setChosen(p, box.isSelected()));
			boxes.add(box);
		}
		JDialog d = new JDialog(Presenter.mainWindow, title);
		d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		d.add(boxes, BorderLayout.NORTH);
		d.add(chart, BorderLayout.CENTER);
		d.pack();
		d.setLocationRelativeTo(Presenter.mainWindow);
		d.setVisible(true);
		return chart;
	}

	/**
	 * @return the colour of the parameter's curve; the hues of the parameters lie apart by the
	 *         golden ratio
	 */
	static Color color(Parameters p) {
		return Color.getHSBColor(p.ordinal() * 0.618034f % 1f, 1f, 0.75f);
	}

	/**
	 * Draws the parameter's curve or not.
	 */
	void setChosen(Parameters p, boolean draw) {
		if (draw) {
			chosen.add(p);
		} else {
			chosen.remove(p);
		}
		updateAxes();
	}

	/**
	 * Makes the axis of each side anew for the parameters chosen on it; its range spans all their
	 * values. A new axis keeps the range settings of the one before.
	 */
	private void updateAxes() {
		for (Sides side : Sides.values()) {
			ArrayList<Parameters> params = new ArrayList<Parameters>();
			for (Parameters p : chosen) {
				if (Axis.ParamSides.get(p) == side) {
					params.add(p);
				}
			}
			Axis old = axes[side.ordinal()];
			Axis a = null;
			if (!params.isEmpty()) {
				double[] values = new double[params.size() * time.length];
				StringJoiner title = new StringJoiner(", ");
				for (int i = 0; i < params.size(); i++) {
					System.arraycopy(curves.get(params.get(i)), 0, values, i * time.length, time.length);
					title.add(params.get(i).name());
				}
				Parameters first = params.get(0);
				a = new Axis(title.toString(), first.unit, first, values, params.size() == 1 ? color(first) : Color.BLACK, this);
				if (old != null) {
					a.copyFrom(old);
				}
			}
			if (old != null) {
				remove(old.autoCheck);
				remove(old.minField);
				remove(old.maxField);
			}
			axes[side.ordinal()] = a;
		}
		revalidate();
		repaint();
	}

	private int margin(Axis a) {
		return a == null ? 20 : a.preferredWidth() + 10;
	}

	/**
	 * Places the fields of each axis beside the plot: the maximum at its top, the minimum at its
	 * bottom, the auto check box above.
	 */
	@Override
	public void doLayout() {
		for (Axis a : axes) {
			if (a != null) {
				int w = a.preferredWidth(), h = a.minField.getPreferredSize().height;
				int x = a == axes[Sides.Left.ordinal()] ? 5 : getWidth() - 5 - w;
				a.autoCheck.setBounds(x, TOP - h / 2 - 24, w, 22);
				a.maxField.setBounds(x, TOP - h / 2, w, h);
				a.minField.setBounds(x, getHeight() - BOTTOM - h / 2, w, h);
			}
		}
	}

	@Override
	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		Graphics2D g = (Graphics2D) g0;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int x0 = margin(axes[Sides.Left.ordinal()]), x1 = getWidth() - margin(axes[Sides.Right.ordinal()]), y0 = TOP, y1 = getHeight() - BOTTOM;
		if (x1 <= x0 || y1 <= y0) {
			return;
		}
		FontMetrics fm = g.getFontMetrics();
		double[] tt = Axis.computeTicks(time[0], time[time.length - 1], Math.max(1, (x1 - x0) / 100), GridModes.FLEXIBLE);
		for (double t : tt) {
			int x = (int) Math.round(scale(t, tt, x0, x1));
			g.setColor(Color.LIGHT_GRAY);
			g.drawLine(x, y0, x, y1);
			g.setColor(Color.BLACK);
			String s = numberFormat.format(t);
			g.drawString(s, x - fm.stringWidth(s) / 2, y1 + fm.getHeight());
		}
		g.drawString("t / h", x1 - fm.stringWidth("t / h"), y1 + 2 * fm.getHeight());
		for (Axis a : axes) {
			if (a == null) {
				continue;
			}
			boolean left = a == axes[Sides.Left.ordinal()];
			a.updateTicks(0, a.values.length - 1, y1 - y0);
			int xa = left ? x0 : x1;
			String title = a.unit.equals("1") ? a.title : a.title + " / " + a.unit;
			g.setColor(a.color);
			g.drawString(title, left ? 5 : getWidth() - 5 - fm.stringWidth(title), fm.getAscent() + 2);
			g.drawLine(xa, y0, xa, y1);
			for (int i = 0; i < a.ticks.length; i++) {
				int y = (int) Math.round(y1 + y0 - scale(a.ticks[i], a.ticks, y0, y1));
				if (left || axes[Sides.Left.ordinal()] == null) {
					g.setColor(Color.LIGHT_GRAY);
					g.drawLine(x0, y, x1, y);
				}
				g.setColor(a.color);
				g.drawLine(xa - 4, y, xa + 4, y);
				// the outer values stand in the range fields
				if (i > 0 && i < a.ticks.length - 1) {
					String s = numberFormat.format(a.ticks[i]);
					g.drawString(s, left ? xa - 6 - fm.stringWidth(s) : xa + 6, y + fm.getAscent() / 2);
				}
			}
		}
		g.setColor(Color.BLACK);
		g.drawRect(x0, y0, x1 - x0, y1 - y0);
		Graphics2D c = (Graphics2D) g.create();
		c.clipRect(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
		int lx = x0 + 10;
		for (Parameters p : chosen) {
			Axis a = axes[((Sides) Axis.ParamSides.get(p)).ordinal()];
			double[] v = curves.get(p);
			Path2D path = new Path2D.Double();
			boolean pen = false;
			for (int i = 0; i < time.length; i++) {
				if (!Double.isFinite(v[i])) {
					pen = false;
					continue;
				}
				double x = scale(time[i], tt, x0, x1), y = y1 + y0 - scale(v[i], a.ticks, y0, y1);
				if (pen) {
					path.lineTo(x, y);
				} else {
					path.moveTo(x, y);
				}
				pen = true;
			}
			c.setColor(color(p));
			c.setStroke(a.stroke);
			c.draw(path);
			g.setColor(color(p));
			g.drawString(p.name(), lx, y0 - 6);
			lx += fm.stringWidth(p.name()) + 12;
		}
		c.dispose();
	}

	/**
	 * @return the pixel of value v between p0 (first tick) and p1 (last tick)
	 */
	private static double scale(double v, double[] ticks, int p0, int p1) {
		return p0 + (v - ticks[0]) / (ticks[ticks.length - 1] - ticks[0]) * (p1 - p0);
	}
}
