/*
 * Validates EMF models under the resources selected in a workbench view. selectionChanged stores
 * the selected IResource objects. run expands them recursively into platform resource URIs in one
 * concurrent queue, then schedules several ValidationJob instances that all drain that same queue.
 */
package de.galvirix.tools.emfFileValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ValidateEmfModelsAction implements IObjectActionDelegate
{
	/**
	 * Replaced on every selection change, so run works on whatever the last selectionChanged
	 * stored.
	 */
	private final List<IResource> resources = new ArrayList<IResource>();

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
		// We do not need to know the active part to run this action.
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action)
	{
		try
		{
			// If the progress view cannot be opened, the exception is ignored and validation still
			// runs.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.eclipse.ui.views.ProgressView");
		}
		catch (PartInitException e)
		{}


		Queue<URI> uris = new ConcurrentLinkedQueue<URI>();

		for (IResource resource : resources)
		{
			try
			{
				uris.addAll(getURIs(resource));
			}
			catch (CoreException e)
			{
				// A failure while listing a container aborts run before any job is scheduled.
				throw new RuntimeException(e);
			}
		}

		// One job per processor, e.g. 8 jobs on 8 processors, each polling the shared queue until
		// it is empty.
		for (int i = 0; i < Runtime.getRuntime().availableProcessors(); ++i)
		{
			new ValidationJob("Validating...", uris).schedule();
		}
	}

	private List<URI> getURIs(IResource resource) throws CoreException
	{
		List<URI> uris = new LinkedList<URI>();

		if (resource instanceof IFile)
		{
			// Every file becomes a URI, whatever its extension; one that does not load as a model
			// is skipped later by the job.
			uris.add(URI.createPlatformResourceURI(resource.getFullPath().toString(), true));
		}
		else if (resource instanceof IContainer)
		{
			// Containers are walked depth first; resources that are neither files nor containers
			// add no URIs.
			for (IResource childResource : ((IContainer) resource).members())
			{
				uris.addAll(getURIs(childResource));
			}
		}

		return uris;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		// Any non-empty structured selection enables the action, even if none of its elements is
		// an IResource and the list stays empty.
		action.setEnabled(false);
		resources.clear();

		if (selection instanceof IStructuredSelection && !selection.isEmpty())
		{
			for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();)
			{
				Object o = it.next();

				if (o instanceof IResource)
				{
					resources.add((IResource) o);
				}
			}
		}
		else
		{
			return;
		}

		action.setEnabled(true);
	}

}
