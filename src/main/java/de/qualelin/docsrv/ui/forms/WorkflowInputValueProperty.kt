package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInputResult

/** Property reference to [WorkflowInputResult.value]. */
internal val workflowInputValueProperty = WorkflowInputResult::value
