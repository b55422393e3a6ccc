// Stand-in for the platform's project: a holder of project services.
package com.intellij.openapi.project

import com.intellij.openapi.application.ComponentManager

class Project : ComponentManager()
