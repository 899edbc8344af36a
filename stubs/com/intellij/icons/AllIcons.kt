// Plain host stand-in: AllIcons: each is a blank 16x16 icon named after its path.
package com.intellij.icons

import com.intellij.openapi.util.DummyIcon
import javax.swing.Icon

/**
 * Every field is a blank DummyIcon, unlike the platform's AllIcons, which loads the real images.
 */
object AllIcons {
    object Actions {
        @JvmField val Copy: Icon = DummyIcon("actions/copy.svg")
        @JvmField val Edit: Icon = DummyIcon("actions/edit.svg")
        @JvmField val MoveDown: Icon = DummyIcon("actions/moveDown.svg")
        @JvmField val MoveUp: Icon = DummyIcon("actions/moveUp.svg")
        @JvmField val Search: Icon = DummyIcon("actions/search.svg")
    }

    object General {
        @JvmField val Add: Icon = DummyIcon("general/add.svg")
        @JvmField val ContextHelp: Icon = DummyIcon("general/contextHelp.svg")
        @JvmField val GearPlain: Icon = DummyIcon("general/gearPlain.svg")
        @JvmField val Information: Icon = DummyIcon("general/information.svg")
        @JvmField val OpenDisk: Icon = DummyIcon("general/openDisk.svg")
        @JvmField val Remove: Icon = DummyIcon("general/remove.svg")
        @JvmField val Reset: Icon = DummyIcon("general/reset.svg")
    }

    object Toolbar {
        @JvmField val Unknown: Icon = DummyIcon("toolbar/unknown.svg")
    }
}
