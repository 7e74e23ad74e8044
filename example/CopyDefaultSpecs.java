/*
 * Each spec kind goes through the same three steps in order: copy the default to its file and load
 * it, validate the written file, then print the loaded model, so the file always exists before it
 * is validated.
 */
import java.io.File;

import org.ixvanix.rt.product.meta.util.MetaModelUtil;

/**
 * Copies the three default specs into the folder given as the argument, validates each copy and
 * prints each model.
 */
public class CopyDefaultSpecs {

	public static void main(String[] args) throws Exception {
		// With no argument, args[0] throws ArrayIndexOutOfBoundsException before anything is
		// written.
		File folder = new File(args[0]);
		folder.mkdirs();
		File build = new File(folder, "buildSpec.xml");
		File flash = new File(folder, "flashSpec.xml");
		File debug = new File(folder, "debugSpec.xml");

		var buildModel = MetaModelUtil.copyDefaultBuildModelAndLoad(build.getPath());
		MetaModelUtil.validateBuildFile(build);
		System.out.println(MetaModelUtil.showBuildModel(buildModel));

		var flashModel = MetaModelUtil.copyDefaultFlashModelAndLoad(flash.getPath());
		MetaModelUtil.validateFlashFile(flash);
		System.out.println(MetaModelUtil.showFlashModel(flashModel));

		var debugModel = MetaModelUtil.copyDefaultDebugModelAndLoad(debug.getPath());
		MetaModelUtil.validateDebugFile(debug);
		System.out.println(MetaModelUtil.showDebugModel(debugModel));
	}
}
