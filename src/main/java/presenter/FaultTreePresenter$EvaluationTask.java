/*
 * Evaluates the fault tree on a worker thread and then shows the outcome on the event thread.
 * doInBackground reads the shared Presenter.progressMonitor and builds importance lists only for
 * quantitative projects. done() disposes and clears that monitor, reports failures, and shows
 * results only on success. The tree field must be set before the task runs.
 */
package presenter;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import model.faulttree.CFaultTree;

import view.TextOutput;
import view.TextOutput.TextCategories;

/**
 * Evaluates the fault tree off the event thread and, in a quantitative project, its importance
 * lists; done() runs on the event thread and shows the results.
 */
class FaultTreePresenter$EvaluationTask extends SwingWorker {
   CFaultTree tree;
   /**
    * The importance lists (CResultList) of the run, or null.
    */
   ArrayList importanceLists;
   private FaultTreePresenter owner;

   FaultTreePresenter$EvaluationTask(FaultTreePresenter m) {
      this.owner = m;
   }

   @Override
   public void done() {
      if(Presenter.progressMonitor != null) {
         Presenter.progressMonitor.dispose();
         Presenter.progressMonitor = null;
      }

      // Stays false when get() throws, so every exception also produces the cancelled message
      // below.
      boolean completed = false;

      try {
         completed = ((Boolean)this.get()).booleanValue();
      } catch (InterruptedException e) {
         TextOutput.addText("Error: An exception occurred: " + e.getMessage(), TextCategories.Error);
      } catch (ExecutionException e) {
         if(e.getCause() instanceof StackOverflowError) {
            TextOutput.addText("Error: Stack overflow. Simplify model or change evaluation algorithm.", TextCategories.Error);
         } else {
            TextOutput.addText("Error: An exception occurred: " + e.getMessage(), TextCategories.Error);
         }
      }

      if(!completed) {
         TextOutput.addText("Error: Task has been cancelled.", TextCategories.Error);
      } else {
         this.owner.showResults(this.importanceLists);
      }

      // Runs whatever the outcome, so the owner listens to the model and redraws even after a
      // failure.
      this.owner.model.addPChangeListener(this.owner);
      this.owner.updateGraphicsPanel();
      this.owner.updateEnables();
   }

   @Override
   public Object doInBackground() {
      ProgressMonitor pm = Presenter.progressMonitor;
      // The monitor is read once; without one, evaluation never starts.
      if (pm == null || !this.tree.evaluateSystemModel(pm) || pm.isCancelled()) {
         return Boolean.FALSE;
      }
      if (this.tree.getProject().isFTQuantitative()) {
         this.importanceLists = this.tree.calcImportanciesLists(pm, FaultTreePresenter.IMPORTANCE_TYPES);
      }
      // A cancel during the importance calculation discards the lists, since done() shows nothing.
      return pm.isCancelled() ? Boolean.FALSE : Boolean.TRUE;
   }
}
