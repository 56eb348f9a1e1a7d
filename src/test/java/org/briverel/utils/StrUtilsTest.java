/*
 * JUnit tests of StrUtils.split and of StrUtils.getClassPath.
 */
package org.briverel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class StrUtilsTest {

	@Test
	public void aSeparatorIsNotMatchedInsideTheOneBefore() {
		// After the match at index 0 the scan resumes at index 2, so only "" and "a" remain.
		assertArrayEquals(new String[] { "", "a" }, StrUtils.split("aaa", "aa"));
	}

	@Test
	public void theClassPathIsTheFolderOnDisk() throws Exception {
		Path classes = Files.createTempDirectory("classes 目录");
		Files.write(classes.resolve("system.properties"), new byte[0]);
		Path copy = classes.resolve("org/briverel/utils/StrUtils.class");
		Files.createDirectories(copy.getParent());
		try (InputStream in = StrUtils.class.getResourceAsStream("StrUtils.class")) {
			Files.copy(in, copy);
		}
		// A null parent makes this loader define StrUtils from the copy, so getClassPath runs from
		// the temporary folder, whose name has a space and non-ASCII characters and must still
		// come back as a usable file path.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() }, null)) {
			String path = (String) loader.loadClass(StrUtils.class.getName()).getMethod("getClassPath").invoke(null);
			assertTrue(new File(path, "system.properties").exists());
		}
	}
}
