/*
 * Runs a fixed workflow from a popup menu on a selected file, passing that file's platform
 * resource URI to the workflow under the "genModelURI" property. The workbench calls
 * selectionChanged to record the first selected file and setActivePart to capture the shell, and
 * run then builds the property map and hands the single workflow URI to ExecuteWorkflowAction. run
 * relies on a file having been recorded first.
 */
package de.galvirix.tools.genModelUpdater.popup.actions;

import de.galvirix.workflow.ui.actions.ExecuteWorkflowAction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class UpdateGenModelAction implements IObjectActionDelegate {
	
	private static final String GEN_MODEL_URI = "genModelURI";
	
	private Shell shell;
	/**
	 * Keeps the last file seen; selections that are not files leave it unchanged rather than
	 * clearing it.
	 */
	private IFile genModelFile;
	
	private final URI workflowURI = URI.createPlatformPluginURI("/de.galvirix.tools.genModelUpdater/model/updateGenModel.workflow", true);

	public UpdateGenModelAction() {
		super();
	}

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.shell = targetPart.getSite().getShell();
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		ExecuteWorkflowAction executeWorkflowAction = new ExecuteWorkflowAction();
		
		// A workspace path such as /proj/model/x.genmodel becomes
		// platform:/resource/proj/model/x.genmodel.
		String genModelURI = URI.createPlatformResourceURI(this.genModelFile.getFullPath().toString(), true).toString();
		
		Map<String, String> propertyValues = new HashMap<String, String>();
		propertyValues.put(GEN_MODEL_URI, genModelURI);
		
		executeWorkflowAction.run(Collections.singletonList(workflowURI), this.shell, propertyValues, false);
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Only the first element of a multi-selection is checked and kept.
		if (selection instanceof ITreeSelection && ((ITreeSelection) selection).getFirstElement() instanceof IFile) {
			this.genModelFile = (IFile) ((ITreeSelection) selection).getFirstElement();
		}
	}

}
