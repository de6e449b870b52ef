/*
 * Stand-in for the workflow execution action of the workflow UI plug-in, which no registry serves.
 * It runs each workflow with MWE1 in the calling thread and shows a failed one on the given shell.
 */
package de.galvirix.workflow.ui.actions;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.mwe.core.WorkflowRunner;
import org.eclipse.emf.mwe.core.monitor.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class ExecuteWorkflowAction
{
	public void run(List<URI> workflowURIs, Shell shell, Map<String, String> propertyValues, boolean inBackground)
	{
		for (URI uri : workflowURIs)
		{
			String error;
			try
			{
				String path = FileLocator.toFileURL(new URL(uri.toString())).getPath();
				error = new WorkflowRunner().run(path, new NullProgressMonitor(), propertyValues, new HashMap<String, Object>()) ? null : "see the log";
			}
			catch (Exception e)
			{
				error = e.toString();
			}
			if (error != null)
			{
				MessageDialog.openError(shell, "Workflow failed", "Workflow '" + uri + "' failed: " + error);
			}
		}
	}
}
