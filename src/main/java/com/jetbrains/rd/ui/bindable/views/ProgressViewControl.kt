/*
 * Renders a BeProgress model as a Swing panel whose content is replaced each time the model's
 * execute signal fires with a progress kind. Each kind is built under a nested lifetime that ends
 * when the next kind arrives, so the color, fraction and text subscriptions of the old views stop.
 * Indefinite progress shows an indeterminate bar, and cancelable progress shows nothing. Definite
 * and task progress show an optional upper label, a colored bar driven by a 0..1 value and an
 * optional lower label. Their MigLayout row constraints grow to match the labels present.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.progress.util.ColorProgressBar
import com.intellij.ui.JBColor
import com.jetbrains.ide.model.uiautomation.BeProgress
import com.jetbrains.ide.model.uiautomation.BeProgressColor
import com.jetbrains.ide.model.uiautomation.CancelableProgress
import com.jetbrains.ide.model.uiautomation.DefiniteProgress
import com.jetbrains.ide.model.uiautomation.IndefiniteProgress
import com.jetbrains.ide.model.uiautomation.TaskProgress
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.utils.BeComponents
import com.jetbrains.rd.ui.bindable.views.utils.bindDefaultProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import net.miginfocom.swing.MigLayout
import javax.swing.JComponent
import javax.swing.JProgressBar
import kotlin.math.roundToInt

class ProgressViewControl : ViewBinder<BeProgress> {
  override fun bind(viewModel: BeProgress, lifetime: Lifetime): JComponent {
    // After each rebuild the outer grid holds at most one child, the view for the current kind.
    val resultPanel = BeComponents.newGridInstance { it.rowConstraints = "[pref!]"; }
    var kindLifetime: LifetimeDefinition? = null
    viewModel.execute.advise(lifetime) {
      // The old views are removed, and the subscriptions made for them end with their lifetime.
      kindLifetime?.terminate()
      // Shadows the outer lifetime, so every subscription below is scoped to this kind only.
      val lifetime = lifetime.createNested().also { kindLifetime = it }.lifetime
      resultPanel.removeAll()
      when (val progress = it) {
        is IndefiniteProgress -> {
          val progressBar = JProgressBar()
          progressBar.isIndeterminate = true

          bindDefaultProperties(viewModel, lifetime, progressBar)
          resultPanel.add(progressBar, "growx")
        }
        is CancelableProgress -> {
          // nothing is shown for cancelable progress
        }
        is DefiniteProgress -> {
          val progressPanel = BeComponents.newGridInstance()
          var rowConstraints = "[pref!]"
          if (progress.taskName != null) {
            val progressLabel = getView(progress.taskName, lifetime)
            progressPanel.add(progressLabel, "growx, wrap")
            // A task name adds a row above the bar, so "[pref!]" becomes "[20:pref:pref]2[pref!]".
            // The label row has a minimum of 20 and a gap of 2 before the bar row.
            rowConstraints = "[20:pref:pref]2$rowConstraints"
          }
          val progressBar = JProgressBar()
          viewModel.color.advise(lifetime) {
            // Maps each color choice to the bar's foreground, and is re-applied whenever the color
            // property changes.
            progressBar.foreground = when(it) {
              BeProgressColor.Default -> JBColor.PanelBackground
              BeProgressColor.Red -> ColorProgressBar.RED
              BeProgressColor.Yellow -> ColorProgressBar.YELLOW
              BeProgressColor.Green -> ColorProgressBar.GREEN
            }
          }
          progressPanel.add(progressBar, "growx, push, wrap")
          progressBar.isBorderPainted = true
          progress.fraction.advise(lifetime) {
            // Scales a 0..1 fraction to the bar's default 0..100 range, e.g. 0.6 gives 60.
            progressBar.value = (it * 100).roundToInt()
          }
          if (progress.stepName != null) {
            val stepLabel = getView(progress.stepName, lifetime)
            progressPanel.add(stepLabel, "growx, wrap")
            // With both labels present, the rows end up as
            // "[20:pref:pref]2[pref!]2[20:pref:pref]".
            rowConstraints += "2[20:pref:pref]"
          }
          (progressPanel.layout as? MigLayout)?.rowConstraints = rowConstraints
          resultPanel.add(progressPanel, "growx")
          bindDefaultProperties(viewModel, lifetime, progressPanel)
        }
        is TaskProgress -> {
          val progressPanel = BeComponents.newGridInstance()
          var rowConstraints = "[pref!]"
          if (progress.taskModel.header != null) {
            val header = progress.taskModel.header
            // The header label is created only if the header has a value when this kind is built.
            // Later changes update its text, with null shown as an empty string. A header that
            // starts null never gets a label.
            if (header.value != null) {
              val beLabel = label(header.value!!)
              header.advise(lifetime) {
                beLabel.text.set(it ?: "")
              }
              val progressLabel = getView(beLabel, lifetime)
              progressPanel.add(progressLabel, "growx, wrap")
              rowConstraints = "[20:pref:pref]2$rowConstraints"
            }
          }
          val progressBar = JProgressBar()
          viewModel.color.advise(lifetime) {
            progressBar.foreground = when(it) {
              BeProgressColor.Default -> JBColor.PanelBackground
              BeProgressColor.Red -> ColorProgressBar.RED
              BeProgressColor.Yellow -> ColorProgressBar.YELLOW
              BeProgressColor.Green -> ColorProgressBar.GREEN
            }
          }
          progressPanel.add(progressBar, "growx, push, wrap")
          progressBar.isBorderPainted = true
          progress.taskModel.progress.advise(lifetime) {
            // Scales a 0..1 fraction to 0..100, e.g. 0 gives 0, 0.5 gives 50 and 1.0 gives 100.
            progressBar.value = (it * 100).roundToInt()
          }
          if (progress.taskModel.description != null) {
            val description = progress.taskModel.description
            // Follows the same rule as the header: the description row exists only if a value is
            // present at build time.
            if (description.value != null) {
              val beLabel = label(description.value!!)
              description.advise(lifetime) {
                beLabel.text.set(it ?: "")
              }
              val stepLabel = getView(beLabel, lifetime)
              progressPanel.add(stepLabel, "growx, wrap")
              rowConstraints += "2[20:pref:pref]"
            }
          }
          (progressPanel.layout as? MigLayout)?.rowConstraints = rowConstraints
          resultPanel.add(progressPanel, "growx")
          bindDefaultProperties(viewModel, lifetime, progressPanel)
        }
      }
      // Revalidate and repaint so the swapped children are laid out and drawn, since removeAll and
      // add alone do not refresh an already visible panel.
      resultPanel.revalidate()
      resultPanel.repaint()
    }
    return resultPanel
  }

}
