/*
 * Builds one shared demo model and three tabs on the Swing event thread, all under a single
 * lifetime, and shows their view in a frame. Closing the frame terminates that lifetime, which
 * releases everything advised on it while the tabs were built.
 */
package com.jetbrains.rd.ui.bedsl.demo

import com.jetbrains.rd.ui.bedsl.dsl.tabbedControl
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.SwingUtilities

/** Shows the three demo tabs in a window; closing it ends their lifetime. */
fun main() = SwingUtilities.invokeLater {
  val definition = LifetimeDefinition()
  val lifetime = definition.lifetime
  val model = DemoUITestModel()
  val content = tabbedControl(lifetime) {
    tab("Combo") { DemoComboTab(model).content(lifetime) }
    tab("Labels") { DemoLabelsTab(model).content(lifetime) }
    tab("Tree/grid") { DemoTreeGridTab(model).content(lifetime) }
  }
  JFrame("UI model demo").apply {
    // Disposing the frame on close is what makes Swing fire windowClosed below; with a hide-only
    // close, the lifetime would never end.
    defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
    addWindowListener(object : WindowAdapter() {
      override fun windowClosed(e: WindowEvent) = definition.terminate()
    })
    contentPane.add(getView(content, lifetime))
    setSize(900, 700)
    setLocationRelativeTo(null)
    isVisible = true
  }
}
