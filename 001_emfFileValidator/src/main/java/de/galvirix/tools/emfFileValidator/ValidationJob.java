/*
 * Drains a URI queue shared with other jobs, validating each model and replacing its problem
 * markers. For each polled URI it loads the model into a fresh resource set and resolves all
 * references. It counts the contained objects to size progress, then runs a Diagnostician extended
 * with an unresolved-proxy check. Finally it writes markers from the diagnostic's children.
 */
package de.galvirix.tools.emfFileValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.ui.action.ValidateAction;

public class ValidationJob extends WorkspaceJob
{
	private static final String		PLUGIN_ID	= "de.galvirix.validator";
	private Queue<URI>	queue	= null;

	public ValidationJob(String name, Queue<URI> queue)
	{
		super(name);
		assert queue != null;
		this.queue = queue;
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
	{
		// The initial total is only an estimate, since other jobs shrink the queue too; the loop
		// rescales it each round.
		SubMonitor submonitor = SubMonitor.convert(monitor, queue.size());

		while (!queue.isEmpty())
		{
			// The +1 counts the URI about to be polled: with 3 URIs left, 4 units remain and
			// newChild(1) below consumes one.
			submonitor.setWorkRemaining(queue.size() + 1);
			// The queue is shared with other jobs, so it may have been drained meanwhile.
			URI uri = queue.poll();
			if (uri == null)
			{
				break;
			}

			List<EObject> objectsToValidate = new ArrayList<EObject>();
			int count = 0;

			// A new resource set per URI keeps loaded models and resolved references from piling
			// up across files.
			final ResourceSet rs = new ResourceSetImpl();
			Resource resource = null;
			try
			{
				resource = rs.getResource(uri, true);
				EcoreUtil.resolveAll(resource);
				objectsToValidate.addAll(resource.getContents());

				for (TreeIterator<?> it = resource.getAllContents(); it.hasNext(); it.next())
				{
					++count;
				}
			}
			catch (Exception e)
			{
				// A model that fails to load or resolve is skipped without a diagnostic, and its
				// existing markers stay as they are.
				continue;
			}

			final SubMonitor modelMonitor = submonitor.newChild(1);
			modelMonitor.beginTask("Validating model '" + uri.lastSegment() + "'...", count);


			Diagnostician diagnostician = new Diagnostician()
			{

				@Override
				public boolean validate(EClass eClass, EObject eObject, DiagnosticChain diagnostics, Map<Object, Object> context)
				{
					// Checked for every visited object, so cancelling can stop a large model
					// partway through.
					if (monitor.isCanceled())
					{
						return false;
					}

					modelMonitor.worked(1);

					// resolveAll already ran, so a cross-reference that is still a proxy could not
					// be resolved and is reported as an error.
					for (EObject e : eObject.eCrossReferences())
					{
						if (e.eIsProxy())
						{
							diagnostics.add(new BasicDiagnostic(Diagnostic.ERROR, "org.eclipse.emf.ecore", 0, "Unresolveable proxy: '"
									+ ((InternalEObject) e).eProxyURI() + "'.", new Object[] { e }));
						}
					}

					return super.validate(eClass, eObject, diagnostics, context);
				}

			};

			BasicDiagnostic diagnostic;

			// One root reuses its default diagnostic; zero or several roots share a generic
			// wrapper, and with zero roots the markers are simply cleared.
			if (objectsToValidate.size() == 1)
			{
				diagnostic = diagnostician.createDefaultDiagnostic(objectsToValidate.get(0));
			}
			else
			{
				diagnostic = new BasicDiagnostic("org.eclipse.emf.ecore", 0, "Validating...", objectsToValidate.toArray());
			}
			Map<Object, Object> context = diagnostician.createDefaultContext();
			for (EObject eObject : objectsToValidate)
			{

				modelMonitor.setTaskName("Validating '" + eObject + "'...");
				if (modelMonitor.isCanceled() || !diagnostician.validate(eObject, diagnostic, context) && monitor.isCanceled())
				{
					// validate also returns false for an invalid object, so only a cancelled monitor
					// stops here. Cancelling leaves this model's markers unchanged and the remaining
					// URIs in the queue.
					return new Status(IStatus.CANCEL, PLUGIN_ID, "");
				}
			}

			ValidateAction.EclipseResourcesUtil eclipseResourcesUtil = new ValidateAction.EclipseResourcesUtil();
			// Old markers go first, so the file shows only this run's results.
			eclipseResourcesUtil.deleteMarkers(resource);
			for (Diagnostic childDiagnostic : diagnostic.getChildren())
			{
				eclipseResourcesUtil.createMarkers(resource, childDiagnostic);
			}
		}


		// OK is returned even when some URIs were skipped because they failed to load.
		return new Status(IStatus.OK, PLUGIN_ID, "Models were successfully validated.");
	}

}
