package view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static presenter.WindowTestSupport.edt;
import static presenter.WindowTestSupport.find;
import static presenter.WindowTestSupport.startWindow;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.EnumSet;

import javax.swing.JDialog;

import model.CGenericBasicEvent;
import model.CPackage;
import model.CSystemModel;
import model.component.CComponent;
import model.component.CWeibullFailureMode;
import model.faulttree.CFaultTree;
import model.markov.CEdge;
import model.markov.CMarkovModel;
import model.markov.CState;
import model.faulttree.CTreeBasicEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import presenter.ProgressMonitor;
import presenter.Presenter;
import presenter.ProjectModelPresenter;

/**
 * Charts over time opened from the View menu: a fault tree's transient results with auto and
 * typed ranges, a component's natural values, and a model without transient results.
 */
public class GenericTimebasedChartPanelTest {

	@BeforeClass
	public static void window() throws Exception {
		startWindow();
	}

	@After
	public void closeCharts() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && find(w, GenericTimebasedChartPanel.class, null) != null) {
					w.dispose();
				}
			}
		});
	}

	/** the chart of the showing window with this title, or null */
	private static GenericTimebasedChartPanel shownChart(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().equals(title)) {
				return find(w, GenericTimebasedChartPanel.class, null);
			}
		}
		return null;
	}

	/** the number of pixels of the chart drawn in the colour of p */
	private static int pixels(GenericTimebasedChartPanel chart, Parameters p) {
		BufferedImage image = new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_RGB);
		chart.paint(image.getGraphics());
		int n = 0, rgb = GenericTimebasedChartPanel.color(p).getRGB();
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				n += image.getRGB(x, y) == rgb ? 1 : 0;
			}
		}
		return n;
	}

	/** A fault tree with one basic event, failing with 1e-4 /h and repaired in 100 h. */
	private static CFaultTree faultTree() {
		Presenter.newProject("P");
		CPackage pkg = Presenter.getProject().getGlobalPackage();
		CGenericBasicEvent g = pkg.createGenericBasicEvent("E");
		g.setLambdaOp(1e-4);
		g.setTRep(100);
		ProjectModelPresenter p = (ProjectModelPresenter) Presenter.createMember("Fault tree", pkg, "FT");
		CFaultTree ft = (CFaultTree) p.getModel();
		ft.addBranch(ft.getTopGate(), new CTreeBasicEvent(ft, g), -1);
		return ft;
	}

	private static double max(double[] v) {
		double m = v[0];
		for (double d : v) {
			m = Math.max(m, d);
		}
		return m;
	}

	/** Q(t) and F(t) drawn against time; the auto range fits; a typed range is taken with Enter. */
	@Test
	public void transientFaultTreeChart() throws Exception {
		GenericTimebasedChartPanel[] chart = new GenericTimebasedChartPanel[1];
		double[] fMax = new double[1];
		edt(() -> {
			CFaultTree ft = faultTree();
			ft.setEvaluationMode(CSystemModel.EvaluationModes.TRANSIENT);
			assertTrue(ft.evaluateSystemModel(new ProgressMonitor(null, "test", "test")));
			Presenter.mainWindow.transientChartItem.doClick();
			chart[0] = shownChart("Transient results of 'FT'");
			assertNotNull(chart[0]);
			assertTrue(chart[0].chosen.containsAll(EnumSet.of(Parameters.Q, Parameters.F)));
			assertArrayEquals(ft.getTimeVect(), chart[0].time, 0);
			assertArrayEquals(ft.getQVect(), chart[0].curves.get(Parameters.Q), 0);
			assertArrayEquals(ft.getFVect(), chart[0].curves.get(Parameters.F), 0);
			assertTrue(pixels(chart[0], Parameters.Q) > 200);
			assertTrue(pixels(chart[0], Parameters.F) > 200);

			// Q and F share the right axis; its range reaches from 0 to less than a tick step above F's end
			Axis a = chart[0].axes[Sides.Right.ordinal()];
			fMax[0] = max(ft.getFVect());
			double step = a.ticks[1] - a.ticks[0];
			assertEquals(0, a.ticks[0], 0);
			assertTrue(a.ticks[a.ticks.length - 1] >= fMax[0] && a.ticks[a.ticks.length - 1] < fMax[0] + step);
			assertEquals(GenericTimebasedChartPanel.numberFormat.format(a.ticks[a.ticks.length - 1]), a.maxField.getText());

			a.autoCheck.doClick();
			a.minField.setText("0.001");
			a.maxField.setText("0.01");
			a.maxField.postActionEvent();
		});
		// the window repaints itself with the typed range
		Axis a = chart[0].axes[Sides.Right.ordinal()];
		for (int i = 0; i < 100 && a.ticks[a.ticks.length - 1] != 0.01; i++) {
			Thread.sleep(50);
		}
		assertEquals(0.001, a.ticks[0], 0);
		assertEquals(0.01, a.ticks[a.ticks.length - 1], 0);
		assertTrue(fMax[0] > 0.01);
	}

	/** A constant h (1e-3 /h of a repaired Markov model, with rounding noise) is drawn flat in the middle of its axis. */
	@Test
	public void constantCurveIsDrawn() throws Exception {
		edt(() -> {
			Presenter.newProject("P");
			CPackage pkg = Presenter.getProject().getGlobalPackage();
			CGenericBasicEvent g = pkg.createGenericBasicEvent("E");
			g.setLambdaOp(1e-3);
			g.setTRep(100);
			CMarkovModel mm = (CMarkovModel) ((ProjectModelPresenter) Presenter.createMember("Markov model", pkg, "M")).getModel();
			CState ok = new CState(mm), fail = new CState(mm);
			ok.setP0(1);
			fail.setName("FAIL");
			fail.setContribUnavailability(true);
			fail.setContribOccurrenceRate(true);
			mm.addState(ok);
			mm.addState(fail);
			mm.addEdge(new CEdge(mm, g, ok, fail));
			mm.setEvaluationMode(CSystemModel.EvaluationModes.TRANSIENT);
			assertTrue(mm.evaluateSystemModel(new ProgressMonitor(null, "test", "test")));
			Presenter.mainWindow.transientChartItem.doClick();
			GenericTimebasedChartPanel chart = shownChart("Transient results of 'M'");
			assertTrue(chart.chosen.containsAll(EnumSet.of(Parameters.h, Parameters.F, Parameters.Q)));
			assertTrue(pixels(chart, Parameters.h) > 200);
			assertTrue(pixels(chart, Parameters.F) > 200);
			double[] ticks = chart.axes[Sides.Left.ordinal()].ticks;
			assertEquals(3, ticks.length);
			assertEquals(1e-3, ticks[1], 1e-15);
		});
	}

	/** A component's natural chart shows R(t) and h(t). */
	@Test
	public void naturalChartOfComponent() throws Exception {
		edt(() -> {
			Presenter.newProject("P");
			ProjectModelPresenter p = (ProjectModelPresenter) Presenter.createMember("Component", Presenter.getProject().getGlobalPackage(), "Pump");
			assertTrue(Presenter.mainWindow.naturalChartItem.isVisible());
			CComponent c = (CComponent) p.getModel();
			((CWeibullFailureMode) c.getFailureMode(0)).setLambda(1e-4);
			assertTrue(c.evaluateSystemModel(new ProgressMonitor(null, "test", "test")));
			Presenter.mainWindow.naturalChartItem.doClick();
			GenericTimebasedChartPanel chart = shownChart("Natural values of 'Pump'");
			assertEquals(EnumSet.of(Parameters.h, Parameters.R), chart.chosen);
			for (int i = 0; i < chart.time.length; i += 100) {
				assertEquals(1e-4, chart.curves.get(Parameters.h)[i], 1e-15);
				assertEquals(Math.exp(-1e-4 * chart.time[i]), chart.curves.get(Parameters.R)[i], 1e-12);
			}
			assertTrue(pixels(chart, Parameters.h) > 200);
			assertTrue(pixels(chart, Parameters.R) > 200);
			// h stands alone on the left axis, in its colour
			assertEquals(GenericTimebasedChartPanel.color(Parameters.h), chart.axes[Sides.Left.ordinal()].color);
		});
	}

	/** A model evaluated in steady state or a component not evaluated says so, and no chart opens. */
	@Test
	public void modelWithoutTransientResultsSaysSo() throws Exception {
		edt(() -> {
			CFaultTree ft = faultTree();
			assertTrue(ft.evaluateSystemModel(new ProgressMonitor(null, "test", "test")));
			Presenter.mainWindow.transientChartItem.doClick();
			assertNull(shownChart("Transient results of 'FT'"));
			assertEquals("Model 'FT' is not evaluated transiently: set its evaluation mode to transient and evaluate it.", MainWindow.getStatusText());

			Presenter.createMember("Component", Presenter.getProject().getGlobalPackage(), "Pump");
			Presenter.mainWindow.naturalChartItem.doClick();
			assertNull(shownChart("Natural values of 'Pump'"));
			assertEquals("Component 'Pump' is not evaluated: evaluate it first.", MainWindow.getStatusText());
		});
	}
}
