/*
 * Tests the EMF file validator's popup action the way the workbench drives it. The action is
 * created from the plug-in's extension, given a selection, and then run. The run test builds a
 * project holding a broken Ecore file, a valid one and a text file, and puts a diagnostic marker
 * on the last two. It waits for every ValidationJob to finish, then expects error markers on the
 * broken file, none left on the valid one, and the text file's marker untouched. The shared action
 * field is a plain JFace Action whose enabled state the delegate sets.
 */
package de.galvirix.tools.emfFileValidator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.junit.jupiter.api.Test;

class ValidateEmfModelsActionTest
{
	private static final String	DIAGNOSTIC	= "org.eclipse.emf.ecore.diagnostic";
	private static final String	PACKAGE		= "<ecore:EPackage xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:ecore='http://www.eclipse.org/emf/2002/Ecore' name='p' nsURI='p' nsPrefix='p'>";

	private final IAction		action		= new Action() {};

	/** The action as the workbench creates it from this plug-in's popup menu contribution. */
	private static IObjectActionDelegate createAction() throws CoreException
	{
		// Each [0] picks the first entry, so this depends on the validator action being the first
		// extension, element and child that the plug-in contributes.
		return (IObjectActionDelegate) Platform.getExtensionRegistry().getExtensions("de.galvirix.validator")[0].getConfigurationElements()[0]
				.getChildren()[0].createExecutableExtension("class");
	}

	private static IFile create(IProject project, String name, String content) throws CoreException
	{
		IFile file = project.getFile(name);
		// The project is created fresh for each test, so this create call never meets an existing
		// file.
		file.create(new ByteArrayInputStream(content.getBytes()), true, null);
		return file;
	}

	@Test
	void validatesEveryModelOfTheSelectedProjectAndReplacesItsMarkers() throws Exception
	{
		// The project must not already exist in the test workspace, because create fails on an
		// existing project.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("models");
		project.create(null);
		project.open(null);
		// The unnamed EClass and the reference into the absent missing.ecore are meant to produce
		// the "well formed" and "Unresolveable proxy" messages checked below.
		IFile bad = create(project, "bad.ecore", PACKAGE + "<eClassifiers xsi:type='ecore:EClass'/><eClassifiers xsi:type='ecore:EClass' name='A'>"
				+ "<eStructuralFeatures xsi:type='ecore:EReference' name='b' eType='ecore:EClass missing.ecore#//B'/></eClassifiers></ecore:EPackage>");
		IFile valid = create(project, "valid.ecore", PACKAGE + "<eClassifiers xsi:type='ecore:EClass' name='A'/></ecore:EPackage>");
		IFile text = create(project, "notes.txt", "no model");
		// These pre-existing markers show what the run replaces: the valid model's marker must
		// disappear, while the non-model file's marker must survive.
		valid.createMarker(DIAGNOSTIC);
		text.createMarker(DIAGNOSTIC);

		IObjectActionDelegate delegate = createAction();
		delegate.selectionChanged(action, new StructuredSelection(project));
		assertTrue(action.isEnabled());
		delegate.run(action);
		// The run schedules its work as background jobs, so markers are only read after joining
		// every ValidationJob found among all jobs.
		for (Job job : Job.getJobManager().find(null))
		{
			if (job instanceof ValidationJob)
			{
				job.join();
			}
		}

		// Messages are joined into one string, so each expected phrase can be found whatever the
		// number or order of markers.
		String messages = "";
		for (IMarker marker : bad.findMarkers(DIAGNOSTIC, false, 0))
		{
			// The default of -1 makes the assertion fail when a marker lacks a severity.
			assertEquals(IMarker.SEVERITY_ERROR, marker.getAttribute(IMarker.SEVERITY, -1));
			messages += marker.getAttribute(IMarker.MESSAGE, "");
		}
		assertTrue(messages.contains("Unresolveable proxy"), messages);
		assertTrue(messages.contains("well formed"), messages);
		assertEquals(0, valid.findMarkers(DIAGNOSTIC, false, 0).length);
		assertEquals(1, text.findMarkers(DIAGNOSTIC, false, 0).length);
	}

	@Test
	void emptySelectionDisablesTheAction() throws Exception
	{
		createAction().selectionChanged(action, StructuredSelection.EMPTY);
		assertFalse(action.isEnabled());
	}
}
