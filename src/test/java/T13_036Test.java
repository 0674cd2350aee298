/*
 * Tests a command-line ZIP extractor by building small archives in a temporary folder, calling
 * T13_036.main with -f for the archive and -d for the destination, and checking what lands on
 * disk. Extra flags cover extracting one file by index (-i), refusing paths that escape the
 * destination, printing usage on bad arguments, and running a command on the result (-t) in a
 * child JVM.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class T13_036Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Builds a ZIP with MS932 names from name, content pairs; a name ending in "/" is a directory. */
	private File zip(String... entries) throws Exception {
		File f = tmp.newFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f),
				Charset.forName("MS932"))) {
			// Arguments are read as name, content pairs, so an odd count throws
			// ArrayIndexOutOfBoundsException at the last name.
			for (int j = 0; j < entries.length; j += 2) {
				zos.putNextEntry(new ZipEntry(entries[j]));
				// Contents are UTF-8 bytes, while entry names go through the MS932 charset given
				// to the stream.
				zos.write(entries[j + 1].getBytes("UTF-8"));
			}
		}
		return f;
	}

	private String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void extractsTheFileAtTheIndexNotCountingDirectories() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		// Index 1 skips the directory "a/": one.txt is file 0 and two.txt is file 1, so only
		// two.txt and its parent folders are expected.
		T13_036.main(new String[] { "-f", zip("a/", "", "a/b/one.txt", "1", "a/b/two.txt", "22",
				"c.txt", "3").getPath(), "-d", out.getPath(), "-i", "1" });
		assertEquals("22", text(new File(out, "a/b/two.txt")));
		assertArrayEquals(new String[] { "two.txt" }, new File(out, "a/b").list());
		assertArrayEquals(new String[] { "a" }, out.list());
	}

	@Test
	public void decodesEntryNamesAsMS932() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		T13_036.main(new String[] { "-f", zip("日本語.txt", "x").getPath(), "-d", out.getPath() });
		assertEquals("x", text(new File(out, "日本語.txt")));
	}

	@Test
	public void refusesAnEntryOutsideTheDestination() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		out.mkdir();
		// "../out2" points at a sibling of out, which must stay absent.
		T13_036.main(new String[] { "-f", zip("../out2/x.txt", "x").getPath(), "-d", out.getPath() });
		assertFalse(new File(tmp.getRoot(), "out2/x.txt").exists());
	}

	@Test
	public void wrongCommandLinePrintsUsage() throws Exception {
		String zip = zip("x.txt", "x").getPath();
		File out = new File(tmp.getRoot(), "out");
		// The two cases are a missing -f and a non-numeric -i.
		for (String[] args : new String[][] { { "-d", out.getPath() },
				{ "-f", zip, "-d", out.getPath(), "-i", "x" } }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			PrintStream stdout = System.out;
			System.setOut(new PrintStream(bytes));
			try {
				T13_036.main(args);
			} finally {
				// Restored in finally so a throwing main does not leave later tests writing into
				// the buffer.
				System.setOut(stdout);
			}
			assertTrue(bytes.toString().startsWith("usage: T13_036"));
			assertFalse(out.exists());
		}
	}

	/** A daemon thread lets the JVM exit before the task starts in some runs only, so it runs three times. */
	@Test
	public void runsTheTaskOnTheResult() throws Exception {
		File zip = zip("x.txt", "x");
		File bak = new File(tmp.getRoot(), "out/x.txt.bak");
		for (int run = 0; run < 3; run++) {
			// Deleting first stops a copy from the previous run from passing the check.
			bak.delete();
			new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "T13_036", "-f",
					zip.getPath(), "-d", bak.getParent(), "-t", "cp  <input>  <output>.bak")
					.inheritIO().start().waitFor();
			// Polls for up to 50 × 100 ms = 5 s until the copy matches the archive's length.
			for (int n = 0; n < 50 && bak.length() != zip.length(); n++)
				Thread.sleep(100);
			// Matching the archive's bytes shows that <input> stood for the archive and <output>
			// for the extracted x.txt.
			assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(bak.toPath()));
		}
	}
}
