// Plain host stand-in: XmlStringUtil.
package com.intellij.xml.util

import com.intellij.openapi.util.text.StringUtil

object XmlStringUtil {
    fun escapeString(str: String?): String = StringUtil.escapeXmlEntities(str ?: "")
    fun wrapInHtml(text: String) = "<html>$text</html>"
}
