// Plain host stand-in: Document.
package com.intellij.openapi.editor

interface Document
