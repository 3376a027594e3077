package com.Callalin.DnFSwordR;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BNVInstallerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File f, String s) throws Exception {
		try (FileWriter w = new FileWriter(f)) { w.write(s); }
	}

	@Test
	public void flagFilesPassOnlyWithCharacterCodeOne() throws Exception {
		File dir = tmp.getRoot();
		String d = dir.getPath();
		File inst = new File(dir, "Install.txt"), prov = new File(dir, "prov.txt");
		assertFalse(BNVInstaller.CheckResource(d));
		assertFalse(BNVInstaller.CheckAlzza(d));
		write(inst, "\u0001");
		write(prov, "");
		assertTrue(BNVInstaller.CheckResource(d));
		assertFalse(BNVInstaller.CheckAlzza(d));
		write(prov, "\u0001x");
		write(inst, "1");
		assertTrue(BNVInstaller.CheckAlzza(d));
		assertFalse(BNVInstaller.CheckResource(d));
	}
}
