/*
 * Tests the GenModel updater action end to end. The test writes m.ecore with classes A and B and a
 * GenModel covering both, then rewrites the Ecore file so that C replaces B. The delegate is
 * created from the plug-in's extension like the workbench does it, then given a selection, an
 * active part and a run call. Afterwards the GenModel file is loaded from disk, and the test
 * expects classes A and C and the original model directory. The file is read right after run
 * returns, so the update must be saved by then.
 */
package de.galvirix.tools.genModelUpdater.popup.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.codegen.ecore.genmodel.GenModel;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

class UpdateGenModelActionTest
{
	/**
	 * The placeholder names the second class: B in the first version and C in the rewritten one.
	 */
	private static final String	PACKAGE	= "<ecore:EPackage xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:ecore='http://www.eclipse.org/emf/2002/Ecore' name='m' nsURI='m' nsPrefix='m'>"
			+ "<eClassifiers xsi:type='ecore:EClass' name='A'/><eClassifiers xsi:type='ecore:EClass' name='%s'/></ecore:EPackage>";

	private static ByteArrayInputStream content(String text)
	{
		return new ByteArrayInputStream(text.getBytes());
	}

	@Test
	void updatesTheSelectedGenModelFromItsChangedEcoreModel() throws Exception
	{
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("genmodels");
		project.create(null);
		project.open(null);
		IFile ecore = project.getFile("m.ecore");
		ecore.create(content(String.format(PACKAGE, "B")), true, null);
		IFile genModel = project.getFile("m.genmodel");
		// The model directory is checked at the end to show that settings of the old GenModel
		// survive the update.
		genModel.create(content("<genmodel:GenModel xmlns:genmodel='http://www.eclipse.org/emf/2002/GenModel' modelDirectory='/genmodels/src-gen'>"
				+ "<genPackages prefix='M' ecorePackage='m.ecore#/'><genClasses ecoreClass='m.ecore#//A'/><genClasses ecoreClass='m.ecore#//B'/></genPackages></genmodel:GenModel>"), true, null);
		// The Ecore file is changed behind the GenModel's back, so the GenModel still names B
		// until the action runs.
		ecore.setContents(content(String.format(PACKAGE, "C")), true, false, null);

		// The action as the workbench creates it from this plug-in's popup menu contribution.
		IObjectActionDelegate delegate = (IObjectActionDelegate) Platform.getExtensionRegistry().getExtensions("de.galvirix.tools.genModelUpdater")[0]
				.getConfigurationElements()[0].getChildren()[0].createExecutableExtension("class");
		IAction action = new Action() {};
		// A tree selection's element is the last segment of its path, so the GenModel file is what
		// gets selected here.
		delegate.selectionChanged(action, new TreeSelection(new TreePath(new Object[] { project, genModel })));
		// A selection whose first element is no file keeps the file selected before.
		delegate.selectionChanged(action, new TreeSelection(new TreePath(new Object[] { project })));
		// Showing the progress view gives the delegate an open workbench part to act from.
		delegate.setActivePart(action, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.eclipse.ui.views.ProgressView"));
		delegate.run(action);

		// A new resource set loads the file from disk, so the check sees what the action saved.
		GenModel updated = (GenModel) new ResourceSetImpl().getResource(URI.createPlatformResourceURI("/genmodels/m.genmodel", true), true).getContents().get(0);
		// A is kept, B is gone and C is added, in the order of the Ecore classifiers.
		assertEquals(List.of("A", "C"), updated.getGenPackages().get(0).getGenClasses().stream().map(c -> c.getName()).collect(Collectors.toList()));
		assertEquals("/genmodels/src-gen", updated.getModelDirectory());
	}
}
