package taldatix.viewer;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** PlModulePDB -nodc holds for the whole run, so it has a JVM of its own. */
public class NoDutyCycleTest extends ViewerTestCase {
	@Test
	public void noDutyCycleColumnAndTimesKeepRisingWhenTheRawTimeDrops() throws Exception {
		TaldaTix viewer = start("PlModulePDB -nodc\nPlModuleData\n");
		open(viewer, write("run.pdb", pdb("Wrapped", "DataGFMS", new int[] {0, 0, 0, 0, 0, 2, 0x21, 0x29},
			new int[] {0, 100, 0, 96, 20, 50, 128, 24, 0xff},
			new int[] {0, 40, 25, 112, 22, 0xff})));
		PlLogInterface log = waitFor(() -> viewer.getCurrentLog());
		assertArrayEquals(new String[] {"Time", "RPM", "Inj P/W"}, log.getLabels());
		assertArrayEquals(new float[] {100f, 100.5f, 101.25f}, log.getSamples(0), 0);
	}
}
