/*
 * Runs ShellBuilder and the sample classes by calling their static String[] methods through
 * reflection, then checks what they print and the scripts they write. The run helper captures
 * standard output during each call and restores it afterwards. Tests pass key=value arguments and
 * check that each accepted pair is echoed before the script text. One test sets and clears system
 * properties around its calls so later runs see only arguments and the environment.
 */
package com.bradaren.antbuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls each program's main method as "java -cp jar Class args..." would, and reads what it prints.
 */
public class CommandLineTest {
	private static final String SHELL_BUILDER = "com.bradaren.antbuild.ShellBuilder";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String run(String className, String method, String... args) throws Throwable {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(buf, true, "UTF-8");
		System.setOut(capture);
		try {
			// The cast passes args as the single String[] parameter instead of spreading it into
			// separate varargs values.
			Class.forName(className).getMethod(method, String[].class).invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			// Unwrapping the reflective wrapper lets tests expect the real exception, such as
			// FileNotFoundException.
			throw e.getCause();
		} finally {
			// shell.path swaps System.out for the script file: close that file before putting ours back.
			if (System.out != capture) {
				System.out.close();
			}
			System.setOut(old);
		}
		// Reading the buffer after restoring System.out makes sure everything printed by the call
		// is included.
		return buf.toString("UTF-8");
	}

	@Test
	public void writesOnlyTheScriptToShellPathInNewFolderOverExistingFile() throws Throwable {
		File script = new File(tmp.getRoot(), "new/dir/start.sh");
		String shellPath = "shell.path=" + script;
		// The first run leaves a file with a longer main class, so the second run must fully
		// replace it rather than leave trailing bytes.
		run(SHELL_BUILDER, "main", shellPath, "main-class=a.much.longer.OldMainClassName");
		String out = run(SHELL_BUILDER, "main", "java.path=/usr/bin/java", "project.dir=/opt/app",
				"jar.path=/opt/app/app.jar", "main-class=app.Main", shellPath);
		assertEquals("java.path=/usr/bin/java\nproject.dir=/opt/app\njar.path=/opt/app/app.jar\n"
				+ "main-class=app.Main\n" + shellPath + "\n", out);
		String text = new String(Files.readAllBytes(script.toPath()), "UTF-8");
		assertTrue(text, text.startsWith("#!/bin/bash\nJAVA_PATH=\"/usr/bin/java\"\n"));
		assertTrue(text, text.contains("\nPROJ_PATH=\"/opt/app\"\n"));
		assertTrue(text, text.contains("\nJAR_PATH=\"/opt/app/app.jar\"\n"));
		assertTrue(text, text.contains("\nMAIN=\"app.Main\"\n"));
		assertTrue(text, text.endsWith("\nnohup ${JAVA_PATH} ${OPT} -classpath ${CP} ${MAIN} >/dev/null 2>&1\n"));
		// Fifteen lines in all proves nothing from the first, longer script remains.
		assertEquals(15, text.split("\n").length);
	}

	@Test
	public void printsEchoThenScriptWithoutOrWithBlankShellPath() throws Throwable {
		String out = run(SHELL_BUILDER, "main", "main-class=app.Main");
		assertTrue(out, out.startsWith("main-class=app.Main\n#!/bin/bash\nJAVA_PATH=\"${{java.path}}\"\n"));
		assertTrue(out, out.contains("\nMAIN=\"app.Main\"\n"));
		// A blank shell.path is echoed but otherwise gives the same output as no shell.path at
		// all.
		assertEquals("shell.path= \n" + out, run(SHELL_BUILDER, "main", "shell.path= ", "main-class=app.Main"));
	}

	@Test
	public void fillsTemplateFromArgumentsThenPropertiesThenEnvironment() throws Throwable {
		File template = tmp.newFile("template.sh");
		Files.write(template.toPath(), "${{k}}|${{PATH}}|${{nope}}|${{a}b}}|${{eq}}\nplain\n".getBytes("UTF-8"));
		// "loose" has no '=', and the expected echo shows it is skipped.
		String[] args = { "k=arg", "eq=a=b", "loose", "shell.template.path=" + template };
		String echo = "k=arg\neq=a=b\nshell.template.path=" + template + "\n";
		// Unknown or malformed placeholders stay literal, and "eq=a=b" splits only at the first
		// '=', giving "a=b".
		String tail = "|${{nope}}|${{a}b}}|a=b\nplain\n";
		System.setProperty("k", "prop");
		System.setProperty("PATH", "prop-path");
		try {
			assertEquals(echo + "arg|prop-path" + tail, run(SHELL_BUILDER, "main", args));
		} finally {
			System.clearProperty("k");
			System.clearProperty("PATH");
		}
		// Once the properties are cleared, PATH comes from the environment.
		assertEquals(echo + "arg|" + System.getenv("PATH") + tail, run(SHELL_BUILDER, "main", args));
	}

	@Test(expected = FileNotFoundException.class)
	public void missingTemplateThrows() throws Throwable {
		run(SHELL_BUILDER, "main", "shell.template.path=" + new File(tmp.getRoot(), "missing.sh"));
	}

	@Test
	public void main2ArgumentBeatsFileSeparatorProperty() throws Throwable {
		assertEquals("Z:\\jetty\\etc\\jetty-contexts.xml\n", run(SHELL_BUILDER, "main2"));
	}

	@Test
	public void samplesPrintHello() throws Throwable {
		assertEquals("hello\n", run("com.bradaren.antbuild.AntTest", "main"));
		// The sample class is also expected in the default package.
		assertEquals("hello\n", run("AntTest", "main"));
	}
}
