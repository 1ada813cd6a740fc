/*
 * Evaluates the event tree in the background; EventTreePresenter.calc fills tree and
 * modelPresenter before execute. doInBackground computes the steady state, reporting to the shared
 * Presenter.progressMonitor. done runs on the event thread: it disposes of and clears the monitor
 * so a new evaluation may start, reports failures, registers modelPresenter as a model listener
 * and refreshes the drawing and menus.
 */
package presenter;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import model.eventtree.CEventTree;

import view.TextOutput;
import view.TextOutput.TextCategories;

class EventTreePresenter$EvaluationTask extends SwingWorker {
   ProjectModelPresenter modelPresenter;
   CEventTree tree;
   private EventTreePresenter owner;

   EventTreePresenter$EvaluationTask(EventTreePresenter m) {
      this.owner = m;
   }

   @Override
   public void done() {
      if(Presenter.progressMonitor != null) {
         Presenter.progressMonitor.dispose();
         Presenter.progressMonitor = null;
      }

      boolean completed = false;

      try {
         // get returns the Boolean from doInBackground; any exception leaves completed false, so
         // the cancellation message follows the error message.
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
      }

      this.owner.model.addPChangeListener(this.modelPresenter);
      this.owner.updateGraphicsPanel();
      this.owner.updateEnables();
   }

   @Override
   public Object doInBackground() {
      // Without a monitor the task ends at once with FALSE.
      return Presenter.progressMonitor == null ? Boolean.FALSE : this.tree.calcSteadyState(Presenter.progressMonitor);
   }
}
