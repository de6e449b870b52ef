/*
 * Acts as an MWE workflow component that rebuilds a GenModel in place. It reads the GenModel from
 * the model slot and collects the Ecore package behind each GenPackage. It then builds a new
 * GenModel from those packages, reconciles it against the old one and writes it back to the same
 * slot. The slot must already hold a GenModel, or the cast fails.
 */
package de.galvirix.tools.genModelUpdater;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.codegen.ecore.genmodel.GenModel;
import org.eclipse.emf.codegen.ecore.genmodel.GenModelFactory;
import org.eclipse.emf.codegen.ecore.genmodel.GenPackage;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.mwe.core.WorkflowContext;
import org.eclipse.emf.mwe.core.issues.Issues;
import org.eclipse.emf.mwe.core.lib.WorkflowComponentWithModelSlot;
import org.eclipse.emf.mwe.core.monitor.ProgressMonitor;

/**
 * Replaces the GenModel in the model slot with one made anew from its current Ecore packages,
 * which keeps the settings of the old GenModel and of its elements that still exist.
 */
public class GenModelUpdater extends WorkflowComponentWithModelSlot
{
	@Override
	protected void invokeInternal(WorkflowContext ctx, ProgressMonitor monitor, Issues issues)
	{
		GenModel oldGenModel = (GenModel) ctx.get(getModelSlot());
		List<EPackage> ePackages = new ArrayList<EPackage>();
		for (GenPackage genPackage : oldGenModel.getGenPackages())
		{
			// The Ecore package is resolved from the GenPackage, so edits made to the Ecore file
			// after the GenModel was written appear in the rebuilt model.
			ePackages.add(genPackage.getEcorePackage());
		}

		GenModel genModel = GenModelFactory.eINSTANCE.createGenModel();
		genModel.initialize(ePackages);
		// Reconcile runs after initialize because it matches old generator elements against the
		// ones initialize just created.
		genModel.reconcile(oldGenModel);
		// Settings that reconcile leaves to the model importer.
		genModel.setImporterID(oldGenModel.getImporterID());
		genModel.getForeignModel().addAll(oldGenModel.getForeignModel());
		genModel.getUsedGenPackages().addAll(oldGenModel.getUsedGenPackages());
		ctx.set(getModelSlot(), genModel);
	}
}
