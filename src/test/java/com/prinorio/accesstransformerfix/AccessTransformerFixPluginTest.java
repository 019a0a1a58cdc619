package com.prinorio.accesstransformerfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

class AccessTransformerFixPluginTest {

	/**
	 * Binary name of the stub class; applyToScreen reads the class bytes from the test classpath
	 * by this name.
	 */
	private static final String SCREEN = "net.minecraft.client.gui.screens.inventory.AbstractContainerScreen";

	/**
	 * A new empty directory for each test, used as the game directory that holds mods/ and logs/.
	 */
	@TempDir
	Path game;
	/**
	 * Captured when JUnit builds the test instance, before enterGameDirectory overwrites the
	 * property, so it still names the project directory that holds target/.
	 */
	private final String userDir = System.getProperty("user.dir");

	@BeforeEach
	void enterGameDirectory() {
		// Reports are asserted under game/logs and discovery reads game/mods, so the plugin must
		// see the temporary directory as its working directory.
		System.setProperty("user.dir", game.toString());
	}

	@AfterEach
	void leaveGameDirectory() {
		// Restored so that later code resolving paths against user.dir sees the project directory
		// again.
		System.setProperty("user.dir", userDir);
	}

	@Test
	void startsInTheStandInGameAndAppliesTheModsRules() throws Exception {
		Files.createDirectories(game.resolve("mods"));
		// The built plugin jar goes into mods/ like any other mod, so the child launcher loads the
		// plugin and its mixin config from there.
		Files.copy(Path.of(userDir, "target", "accesstransformerfix-1.0.0.jar"),
				game.resolve("mods/accesstransformerfix-1.0.0.jar"));
		// a.jar uses the default AT path without a mods.toml, while b.jar names its own file;
		// together with the plugin jar that gives the expected 3 JARs, 2 AT files and 3 rules.
		jar("a.jar", "META-INF/accesstransformer.cfg",
				"public " + SCREEN + " leftPos\nprivate-f " + SCREEN + " slotCount\n");
		jar("b.jar", "META-INF/neoforge.mods.toml", "[[accessTransformers]]\nfile = \"META-INF/b_at.cfg\"\n",
				"META-INF/b_at.cfg", "public " + SCREEN + " renderSlot(I)V\n");
		String ownClasses = Path.of(userDir, "target", "classes").toString();
		// target/classes is dropped from the child classpath: the launcher's class loader asks its
		// parent first, so the plugin would otherwise load from there instead of from the copied
		// jar.
		String classpath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(entry -> !entry.equals(ownClasses))
				.collect(Collectors.joining(File.pathSeparator));
		// The child's working directory is set explicitly, because the property set in this JVM
		// does not carry over to a new process.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", classpath, "standin.Launcher")
				.directory(game.toFile()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe; stderr
		// is merged in so a failure shows up in the assertion message.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		assertEquals(0, process.waitFor(), output);
		// A trailing newline pins the end of a line, so the slotCount line would not match
		// "private final" if final had been kept; title, renderLabels and renderSlot(II)V, which
		// no rule names, keep their stub access.
		for (String line : List.of("Scanned 3 JAR(s), read 2 AT file(s), and merged 3 rule(s)",
				"Applied 3 merged AT operation(s) at final Mixin priority.",
				"class " + SCREEN + ": public\n", "field leftPos: public\n", "field slotCount: private\n",
				"field title: public\n", "method renderLabels()V: package-private\n",
				"method renderSlot(I)V: public\n", "method renderSlot(II)V: private\n")) {
			assertTrue(output.contains(line), line + " in\n" + output);
		}
		assertEquals(List.of(
				"leftPos => public | sources: [a.jar!META-INF/accesstransformer.cfg:1 -> public]",
				"slotCount => private-f | sources: [a.jar!META-INF/accesstransformer.cfg:2 -> private-f]",
				"renderSlot(I)V => public | sources: [b.jar!META-INF/b_at.cfg:1 -> public]"), rules("discovery"));
		assertEquals(List.of(
				"field leftPos: protected -> public | sources=[a.jar!META-INF/accesstransformer.cfg:1 -> public]",
				"field slotCount: private+final -> private | sources=[a.jar!META-INF/accesstransformer.cfg:2 -> private-f]",
				"method renderSlot(I)V: private -> public | sources=[b.jar!META-INF/b_at.cfg:1 -> public]"),
				rules("apply"));
	}

	@Test
	void discoveryReadsDeclaredAtFilesMergesAndWarnsWithoutStopping() throws IOException {
		// The temporary directory is still empty, and without a mods/ folder onLoad throws.
		assertThrows(IllegalStateException.class, () -> new AccessTransformerFixPlugin().onLoad("mixin"));

		Files.createDirectories(game.resolve("mods"));
		// The commented-out rule and the rule for another class are neither counted nor warned
		// about, and the trailing # comment is stripped. accesstransformer.cfg is both the default
		// path and declared in the toml, yet it counts once among the 2 AT files read. The three
		// leftPos rules, protected-f, public+f and private, merge to public-f: the widest access
		// wins, and here -f wins over +f.
		jar("a.jar",
				"META-INF/accesstransformer.cfg", "# public " + SCREEN + " title\n"
						+ "public net.minecraft.client.Other title\n"
						+ "protected-f " + SCREEN + " leftPos # widened\n",
				"META-INF/neoforge.mods.toml", "[[accessTransformers]]\nfile = \"META-INF/accesstransformer.cfg\"\n"
						+ "[[accessTransformers]]\nfile = \"META-INF/extra.cfg\"\n"
						+ "[[accessTransformers]]\nfile = \"META-INF/missing.cfg\"\n",
				"META-INF/extra.cfg", "public+f " + SCREEN + " leftPos\n"
						+ "publik " + SCREEN + " title\n"
						+ "public " + SCREEN + " title extra\n"
						+ "private " + SCREEN + " leftPos\n");
		// Not a zip archive: it still counts among the 2 JARs scanned and only adds a warning, so
		// onLoad goes on.
		Files.writeString(game.resolve("mods/broken.jar"), "no jar");
		new AccessTransformerFixPlugin().onLoad("mixin");

		List<String> report = Files.readAllLines(game.resolve("logs/access-transformer-fix-discovery.txt"));
		// subList skips the first three header lines and the last warning, whose text carries the
		// zip library's error message and is checked by prefix below.
		assertEquals(List.of("JARs scanned: 2", "AT files read: 2", "Source rules found: 3", "Merged rules: 1", "",
				"leftPos => public-f | sources: [a.jar!META-INF/accesstransformer.cfg:3 -> protected-f, "
						+ "a.jar!META-INF/extra.cfg:1 -> public+f, a.jar!META-INF/extra.cfg:4 -> private]",
				"", "Warnings:",
				"- a.jar!META-INF/extra.cfg:2: unsupported access token 'publik' at a.jar!META-INF/extra.cfg:2",
				"- a.jar!META-INF/extra.cfg:3: malformed AT rule: public " + SCREEN + " title extra",
				"- a.jar: declared AT file is missing: META-INF/missing.cfg"),
				report.subList(3, report.size() - 1));
		assertTrue(report.get(report.size() - 1).startsWith("- broken.jar: could not scan JAR: "));
	}

	@Test
	void appliesClassFieldAndMethodRulesInDiscoveryOrder() throws IOException {
		Files.createDirectories(game.resolve("mods"));
		// The rules are written in mixed order; the expected report lists the class first, then
		// fields, then methods, each by name. Narrowing applies too: title goes from public to
		// protected+final and <init> from public to private.
		jar("a.jar", "META-INF/accesstransformer.cfg", String.join("\n",
				"private " + SCREEN + " <init>()V",
				"protected+f " + SCREEN + " title",
				"public " + SCREEN + " renderLabels()V",
				"public+f " + SCREEN,
				"public-f " + SCREEN + " slotCount",
				"protected " + SCREEN + " renderSlot(II)V",
				"public " + SCREEN + " leftPos",
				"public " + SCREEN + " renderSlot(I)V"));
		applyToScreen();

		// Only the part before " | " is compared, which drops the sources; this report says
		// default where the launcher prints package-private.
		assertEquals(List.of(
				"class net/minecraft/client/gui/screens/inventory/AbstractContainerScreen: public -> public+final",
				"field leftPos: protected -> public",
				"field slotCount: private+final -> public",
				"field title: public -> protected+final",
				"method <init>()V: public -> private",
				"method renderLabels()V: default -> public",
				"method renderSlot(I)V: private -> public",
				"method renderSlot(II)V: private -> protected"),
				rules("apply").stream().map(line -> line.substring(0, line.indexOf(" | "))).toList());
	}

	@Test
	void noRulesIsNothingToRecoverButRulesThatMatchNothingFail() throws IOException {
		Files.createDirectories(game.resolve("mods"));
		// stderr is swapped for a buffer to catch the plugin's message, and restored in finally
		// even when applyToScreen throws.
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream originalErr = System.err;
		System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
		try {
			applyToScreen();
		} finally {
			System.setErr(originalErr);
		}
		assertTrue(err.toString(StandardCharsets.UTF_8).contains("Nothing to recover."));
		// With no rules at all, no apply report is written.
		assertFalse(Files.exists(game.resolve("logs/access-transformer-fix-apply.txt")));

		// A rule naming a field the class lacks makes postApply throw, after the apply report has
		// been written with zero matches.
		jar("a.jar", "META-INF/accesstransformer.cfg", "public " + SCREEN + " missingField\n");
		assertThrows(IllegalStateException.class, this::applyToScreen);
		assertTrue(Files.readAllLines(game.resolve("logs/access-transformer-fix-apply.txt"))
				.contains("Matched operations: 0"));
	}

	/** Calls the plugin as Mixin does: onLoad, then postApply for the stand-in screen class. */
	private void applyToScreen() throws IOException {
		AccessTransformerFixPlugin plugin = new AccessTransformerFixPlugin();
		plugin.onLoad("com.prinorio.accesstransformerfix.mixin");
		ClassNode screen = new ClassNode();
		// ClassReader(String) loads the class file through the system class loader, so the node
		// holds the untransformed stub.
		new ClassReader(SCREEN).accept(screen, 0);
		plugin.postApply(SCREEN, screen, "com.prinorio.accesstransformerfix.mixin.AbstractContainerScreenMixin", null);
	}

	/** The rule lines of a report, after its header and before its warnings. */
	private List<String> rules(String report) throws IOException {
		List<String> lines = Files.readAllLines(game.resolve("logs/access-transformer-fix-" + report + ".txt"));
		// Rules start after the first blank line; with no blank line indexOf gives -1 and start
		// becomes 0.
		int start = lines.indexOf("") + 1;
		// Searched from start, so end is relative to it; -1 means there is no second blank line
		// and the rules run to the last line.
		int end = lines.subList(start, lines.size()).indexOf("");
		return lines.subList(start, end < 0 ? lines.size() : start + end);
	}

	/**
	 * Writes mods/<name> as a jar from name and content pairs; an odd number of arguments throws
	 * ArrayIndexOutOfBoundsException after the earlier entries are written.
	 */
	private void jar(String name, String... entriesAndContents) throws IOException {
		try (OutputStream file = Files.newOutputStream(game.resolve("mods").resolve(name));
		     JarOutputStream jar = new JarOutputStream(file)) {
			for (int i = 0; i < entriesAndContents.length; i += 2) {
				// putNextEntry closes the previous entry, so no closeEntry call is needed.
				jar.putNextEntry(new ZipEntry(entriesAndContents[i]));
				jar.write(entriesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}
}
