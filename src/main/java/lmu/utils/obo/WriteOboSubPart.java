package lmu.utils.obo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import lmu.utils.LogConfig;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;

/**
 * Writes a substructure of a dag
 */
public class WriteOboSubPart {

	public static void main(String[] args) {
		LogConfig log = LogConfig.configureLog(null, true);
		SimpleOptionParser opt = new SimpleOptionParser("inObo","outdir","newRoot");
		opt.setDir("outdir");
		opt.setFile("inObo");
		opt.setName("newRoot");
		if (!OptionParser.parseParams(args,true,false,true,opt,log)) return;

		// The input obo is read into a full DAG before the subpart is taken.
		DAG genes = DAG.readFromObo("default","default", opt.getFile("inObo"),null);
		// newRoot is looked up by name, not by id.
		DAGEntry er = genes.getByName(opt.getValue("newRoot"));
		DAG subPart = DAGpartFromParent(genes,er);
		File outDir = opt.getFile("outdir");
		// The output file is named after the new root's name.
		File outFile = new File(outDir.getAbsolutePath(),er.getName() + ".obo");

		BufferedWriter fileWriter = null;
		try {
			fileWriter = new BufferedWriter(new FileWriter(outFile));
		} catch (IOException e) {
			// a null writer makes OboWriter fall back to a file in the working directory
		}
		// The writer closes the file after writing.
		OboWriter.write(fileWriter, subPart);
	}

	/**
	 * A new DAG holding a copy of thisRoot and everything under it.
	 */
	public static DAG DAGpartFromParent(DAG dag,DAGEntry thisRoot) {
		DAG ans = new DAG(dag.name, dag.provider);
		ans.copySubDAG(ans.getRoot(), thisRoot);
		return ans;
	}

	/**
	 * This method always throws and is not called from here.
	 */
	private static DAG iterateChildren(DAGEntry sonER, DAG newDoc) {
		throw new RuntimeException("adding dag entries and manipulating dags this way is considered to be harmfull talk to marek");
	}

}
