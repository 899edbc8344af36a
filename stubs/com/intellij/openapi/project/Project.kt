// Plain host stand-in: Project.
package com.intellij.openapi.project

interface Project
