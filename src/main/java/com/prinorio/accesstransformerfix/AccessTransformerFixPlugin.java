/*
 * Reads access transformer files from each .jar in the mods folder under the working directory,
 * keeps only lines aimed at one screen class, and merges them per member into a single rule.
 * onLoad scans once and stores the merged map and counts in volatile fields. postApply later reads
 * that map and rewrites access flags on the ClassNode that Mixin passes in. Each phase writes a
 * text report under the logs folder beside mods. A failed report write only prints a line, while a
 * failed scan or a merged set that matches nothing throws.
 */
package com.prinorio.accesstransformerfix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Collects the access transformer rules that installed mods declare for the target screen class,
 * merges them, and applies the merged result after Mixin has transformed the class.
 */
public final class AccessTransformerFixPlugin implements IMixinConfigPlugin {

	private static final String PREFIX = "[Access Transformer Fix] ";
	private static final String TARGET_DOTTED =
			"net.minecraft.client.gui.screens.inventory.AbstractContainerScreen";
	/**
	 * Slash form of the class name, used only when a class-wide rule is displayed.
	 */
	private static final String TARGET_INTERNAL = TARGET_DOTTED.replace('.', '/');
	private static final String DEFAULT_AT_PATH = "META-INF/accesstransformer.cfg";

	/**
	 * Written only by onLoad and read by postApply; volatile makes the assignment visible to
	 * whichever thread runs postApply. The empty default means a postApply without a prior scan
	 * finds no rules.
	 */
	private volatile Map<MemberKey, MergedRule> mergedRules = Map.of();
	private volatile ScanSummary scanSummary = ScanSummary.empty();

	@Override
	public void onLoad(String mixinPackage) {
		// Any Throwable, such as a missing mods folder, is wrapped and rethrown, so loading stops
		// instead of running with no rules.
		try {
			Path modsDirectory = locateModsDirectory();
			ScanResult result = scanMods(modsDirectory);
			// A read-only view keeps the order built in scanMods, so apply records follow the
			// discovery report's order.
			this.mergedRules = Collections.unmodifiableMap(result.rules());
			this.scanSummary = result.summary();
			writeDiscoveryReport(modsDirectory, result);
			System.err.println(PREFIX + "Scanned " + scanSummary.jarsScanned()
					+ " JAR(s), read " + scanSummary.atFilesRead() + " AT file(s), and merged "
					+ mergedRules.size() + " rule(s) for " + TARGET_DOTTED + ".");
		} catch (Throwable throwable) {
			throw new IllegalStateException(
					PREFIX + "Failed to discover and merge access transformers.",
					throwable
			);
		}
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// Mixin passes dotted class names, so this compares against the dotted constant.
		return TARGET_DOTTED.equals(targetClassName);
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
		// Targets of other configurations are not needed.
	}

	@Override
	public List<String> getMixins() {
		return null;
	}

	@Override
	public void preApply(
			String targetClassName,
			ClassNode targetClass,
			String mixinClassName,
			IMixinInfo mixinInfo
	) {
		// All work happens in postApply.
	}

	@Override
	public void postApply(
			String targetClassName,
			ClassNode targetClass,
			String mixinClassName,
			IMixinInfo mixinInfo
	) {
		// The targetClass null check guards the field and method loops below.
		if (!TARGET_DOTTED.equals(targetClassName) || targetClass == null) {
			return;
		}
		if (mergedRules.isEmpty()) {
			System.err.println(PREFIX + "No AT rules targeted " + TARGET_DOTTED + ". Nothing to recover.");
			return;
		}

		List<ApplyRecord> applyRecords = new ArrayList<>();
		int matchedOperations = 0;
		// Each rule returns how many members it changed. A class-wide rule always counts as 1, so
		// it alone keeps the total above zero.
		for (MergedRule rule : mergedRules.values()) {
			matchedOperations += rule.apply(targetClass, applyRecords);
		}
		// The report is written before the zero-match check, so it exists even when the exception
		// below is thrown.
		writeApplyReport(applyRecords, matchedOperations);

		if (matchedOperations == 0) {
			throw new IllegalStateException(
					PREFIX + "Merged rules matched no members in " + TARGET_DOTTED + "."
			);
		}

		System.err.println(PREFIX + "Applied " + matchedOperations
				+ " merged AT operation(s) at final Mixin priority.");
	}

	private static Path locateModsDirectory() throws IOException {
		// When user.dir is unset, "." is used, so the path becomes ./mods made absolute.
		Path modsDirectory = Paths.get(System.getProperty("user.dir", "."))
				.toAbsolutePath()
				.normalize()
				.resolve("mods");
		if (!Files.isDirectory(modsDirectory)) {
			throw new IOException("Mods directory does not exist: " + modsDirectory);
		}
		return modsDirectory;
	}

	private static ScanResult scanMods(Path modsDirectory) throws IOException {
		// The TreeMap orders keys by MemberKey.compareTo, so merged rules are sorted by kind
		// (class, field, method), then name, then descriptor, whatever order the JARs are read in.
		Map<MemberKey, MergedRuleBuilder> builders = new TreeMap<>();
		List<String> warnings = new ArrayList<>();
		int jarsScanned = 0;
		int atFilesRead = 0;
		int sourceRules = 0;

		List<Path> jars;
		try (Stream<Path> files = Files.list(modsDirectory)) {
			// Sorting by lowercase file name makes the scan order, and so the order of warnings,
			// the same on every run; for example "B.jar" comes before "c.jar".
			jars = files
					.filter(Files::isRegularFile)
					.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
					.sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
					.toList();
		}

		for (Path jarPath : jars) {
			jarsScanned++;
			try (JarFile jar = new JarFile(jarPath.toFile())) {
				Set<String> atPaths = discoverAtPaths(jar);
				// A path named both as the default and in the TOML is read only once, because the
				// set drops duplicates.
				for (String atPath : atPaths) {
					JarEntry atEntry = jar.getJarEntry(atPath);
					// The TOML can name a file the JAR lacks; this is recorded as a warning and
					// the next path is tried.
					if (atEntry == null) {
						warnings.add(jarPath.getFileName() + ": declared AT file is missing: " + atPath);
						continue;
					}

					// The counter rises before reading. An IOException while reading jumps to the
					// outer catch, which skips the rest of this JAR, but rules already merged from
					// it stay.
					atFilesRead++;
					try (InputStream inputStream = jar.getInputStream(atEntry);
					     BufferedReader reader = new BufferedReader(
							     new InputStreamReader(inputStream, StandardCharsets.UTF_8)
					     )) {
						String line;
						int lineNumber = 0;
						while ((line = reader.readLine()) != null) {
							lineNumber++;
							String withoutComment = stripComment(line).trim();
							if (withoutComment.isEmpty()) {
								continue;
							}

							// For example "public-f
							// net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
							// leftPos" gives the access token, the class and the member. Lines for
							// any other class are skipped without a warning.
							String[] parts = withoutComment.split("\\s+");
							if (parts.length < 2 || !TARGET_DOTTED.equals(parts[1])) {
								continue;
							}

							// A bad line becomes a warning tagged jar!path:line, so the remaining
							// lines are still read.
							try {
								SourceRule rule = SourceRule.parse(
										parts,
										jarPath.getFileName().toString(),
										atPath,
										lineNumber,
										withoutComment
								);
								sourceRules++;
								// Rules for the same member from different JARs or files land in
								// one builder.
								builders.computeIfAbsent(rule.key(), MergedRuleBuilder::new).merge(rule);
							} catch (RuntimeException exception) {
								warnings.add(jarPath.getFileName() + "!" + atPath + ":" + lineNumber
										+ ": " + exception.getMessage());
							}
						}
					}
				}
			} catch (IOException exception) {
				warnings.add(jarPath.getFileName() + ": could not scan JAR: " + exception.getMessage());
			}
		}

		// LinkedHashMap keeps the TreeMap's sorted order for the reports and for the apply loop.
		Map<MemberKey, MergedRule> rules = new LinkedHashMap<>();
		for (Map.Entry<MemberKey, MergedRuleBuilder> entry : builders.entrySet()) {
			rules.put(entry.getKey(), entry.getValue().build());
		}
		return new ScanResult(
				rules,
				new ScanSummary(jarsScanned, atFilesRead, sourceRules, warnings.size()),
				List.copyOf(warnings)
		);
	}

	private static Set<String> discoverAtPaths(JarFile jar) throws IOException {
		Set<String> paths = new LinkedHashSet<>();
		if (jar.getJarEntry(DEFAULT_AT_PATH) != null) {
			paths.add(DEFAULT_AT_PATH);
		}

		JarEntry modsToml = jar.getJarEntry("META-INF/neoforge.mods.toml");
		if (modsToml == null) {
			return paths;
		}

		try (InputStream inputStream = jar.getInputStream(modsToml);
		     BufferedReader reader = new BufferedReader(
				     new InputStreamReader(inputStream, StandardCharsets.UTF_8)
		     )) {
			String line;
			boolean inAtBlock = false;
			// This is a small line-based reader, not a full TOML parser. Only file keys inside
			// [[accessTransformers]] blocks with a double-quoted value on the same line are taken.
			while ((line = reader.readLine()) != null) {
				String trimmed = stripComment(line).trim();
				// Any other [[...]] header ends the block. A single-bracket [table] header does
				// not match this test, so it leaves the flag unchanged.
				if (trimmed.startsWith("[[") && trimmed.endsWith("]]")) {
					inAtBlock = "[[accessTransformers]]".equals(trimmed);
					continue;
				}
				if (inAtBlock && trimmed.startsWith("file")) {
					int separator = trimmed.indexOf('=');
					if (separator >= 0) {
						String value = trimmed.substring(separator + 1).trim();
						if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
							paths.add(value.substring(1, value.length() - 1));
						}
					}
				}
			}
		}
		return paths;
	}

	private static String stripComment(String line) {
		// Everything from the first '#' onward is dropped, wherever it appears.
		int commentIndex = line.indexOf('#');
		return commentIndex >= 0 ? line.substring(0, commentIndex) : line;
	}

	private static void writeDiscoveryReport(Path modsDirectory, ScanResult result) {
		// The mods folder's parent is the working directory, so this resolves to the same logs
		// folder as the apply report.
		Path logPath = modsDirectory.getParent().resolve("logs")
				.resolve("access-transformer-fix-discovery.txt");
		List<String> lines = new ArrayList<>();
		lines.add("Access Transformer Fix discovery report");
		lines.add("Time: " + Instant.now());
		lines.add("Target: " + TARGET_DOTTED);
		lines.add("JARs scanned: " + result.summary().jarsScanned());
		lines.add("AT files read: " + result.summary().atFilesRead());
		lines.add("Source rules found: " + result.summary().sourceRules());
		lines.add("Merged rules: " + result.rules().size());
		lines.add("");
		for (MergedRule rule : result.rules().values()) {
			lines.add(rule.describe());
		}
		if (!result.warnings().isEmpty()) {
			lines.add("");
			lines.add("Warnings:");
			for (String warning : result.warnings()) {
				lines.add("- " + warning);
			}
		}
		writeLines(logPath, lines);
	}

	private static void writeApplyReport(List<ApplyRecord> records, int matchedOperations) {
		Path logPath = Paths.get(System.getProperty("user.dir", "."))
				.toAbsolutePath()
				.normalize()
				.resolve("logs")
				.resolve("access-transformer-fix-apply.txt");
		List<String> lines = new ArrayList<>();
		lines.add("Access Transformer Fix apply report");
		lines.add("Time: " + Instant.now());
		lines.add("Target: " + TARGET_DOTTED);
		lines.add("Matched operations: " + matchedOperations);
		lines.add("");
		for (ApplyRecord record : records) {
			lines.add(record.toString());
		}
		writeLines(logPath, lines);
	}

	private static void writeLines(Path path, List<String> lines) {
		try {
			// Missing parent folders are created. Any IOException is only printed, so reporting
			// never stops the mixin.
			Files.createDirectories(path.getParent());
			Files.write(path, lines, StandardCharsets.UTF_8);
		} catch (IOException exception) {
			System.err.println(PREFIX + "Could not write report " + path + ": " + exception);
		}
	}

	private enum Kind {
		CLASS,
		FIELD,
		METHOD
	}

	private enum FinalAction {
		KEEP,
		ADD,
		REMOVE
	}

	/**
	 * Class-wide keys have null name and descriptor, and field keys have a null descriptor.
	 */
	private record MemberKey(Kind kind, String name, String descriptor)
			implements Comparable<MemberKey> {

		@Override
		public int compareTo(MemberKey other) {
			int kindOrder = kind.compareTo(other.kind);
			if (kindOrder != 0) {
				return kindOrder;
			}
			// String.valueOf turns null into "null", so null names compare without an exception
			// and every class-wide rule shares one key.
			int nameOrder = String.valueOf(name).compareTo(String.valueOf(other.name));
			if (nameOrder != 0) {
				return nameOrder;
			}
			return String.valueOf(descriptor).compareTo(String.valueOf(other.descriptor));
		}

		String display() {
			return switch (kind) {
				case CLASS -> TARGET_INTERNAL;
				case FIELD -> name;
				case METHOD -> name + descriptor;
			};
		}
	}

	/**
	 * Ranks run from 0 for private to 3 for public, so taking the maximum gives the widest
	 * requested visibility.
	 */
	private record AccessRequest(int visibilityRank, FinalAction finalAction, String token) {

		static AccessRequest parse(String token, String location) {
			String base = token;
			FinalAction finalAction = FinalAction.KEEP;
			// For example "protected-f" yields REMOVE and base "protected", which gives rank 2.
			// Any other base, such as "publik", throws and becomes a warning.
			if (base.endsWith("+f")) {
				finalAction = FinalAction.ADD;
				base = base.substring(0, base.length() - 2);
			} else if (base.endsWith("-f")) {
				finalAction = FinalAction.REMOVE;
				base = base.substring(0, base.length() - 2);
			}

			int visibilityRank = switch (base) {
				case "private" -> 0;
				case "default" -> 1;
				case "protected" -> 2;
				case "public" -> 3;
				default -> throw new IllegalArgumentException(
						"unsupported access token '" + token + "' at " + location
				);
			};
			return new AccessRequest(visibilityRank, finalAction, token);
		}
	}

	private record SourceRule(
			MemberKey key,
			AccessRequest access,
			String jar,
			String atPath,
			int lineNumber,
			String sourceLine
	) {

		static SourceRule parse(
				String[] parts,
				String jar,
				String atPath,
				int lineNumber,
				String sourceLine
		) {
			String location = jar + "!" + atPath + ":" + lineNumber;
			AccessRequest access = AccessRequest.parse(parts[0], location);
			// Two parts means the rule names only the class, so it changes the class's own access.
			if (parts.length == 2) {
				return new SourceRule(new MemberKey(Kind.CLASS, null, null), access, jar, atPath, lineNumber, sourceLine);
			}
			// Four or more parts are rejected as malformed.
			if (parts.length != 3) {
				throw new IllegalArgumentException("malformed AT rule: " + sourceLine);
			}

			String target = parts[2];
			// A '(' marks a method: "render(II)V" becomes name "render" and descriptor "(II)V".
			// Without it the target is a field name.
			int descriptorStart = target.indexOf('(');
			MemberKey key = descriptorStart >= 0
					? new MemberKey(
							Kind.METHOD,
							target.substring(0, descriptorStart),
							target.substring(descriptorStart)
					)
					: new MemberKey(Kind.FIELD, target, null);
			return new SourceRule(key, access, jar, atPath, lineNumber, sourceLine);
		}

		String sourceDisplay() {
			return jar + "!" + atPath + ":" + lineNumber + " -> " + access.token();
		}
	}

	private static final class MergedRuleBuilder {
		private final MemberKey key;
		/**
		 * Stays -1 only until the first merge. scanMods always merges right after computeIfAbsent,
		 * so build never sees -1.
		 */
		private int visibilityRank = -1;
		private boolean removeFinal;
		private boolean addFinal;
		private final List<SourceRule> sources = new ArrayList<>();

		MergedRuleBuilder(MemberKey key) {
			this.key = key;
		}

		void merge(SourceRule rule) {
			// If one mod asks for private and another for public, the merged rank is 3, which is
			// public.
			visibilityRank = Math.max(visibilityRank, rule.access().visibilityRank());
			if (rule.access().finalAction() == FinalAction.REMOVE) {
				removeFinal = true;
			}
			if (rule.access().finalAction() == FinalAction.ADD) {
				addFinal = true;
			}
			sources.add(rule);
		}

		MergedRule build() {
			// When one source asks to add final and another asks to remove it, REMOVE wins.
			FinalAction finalAction = removeFinal
					? FinalAction.REMOVE
					: addFinal ? FinalAction.ADD : FinalAction.KEEP;
			return new MergedRule(key, visibilityRank, finalAction, List.copyOf(sources));
		}
	}

	private record MergedRule(
			MemberKey key,
			int visibilityRank,
			FinalAction finalAction,
			List<SourceRule> sources
	) {

		int apply(ClassNode targetClass, List<ApplyRecord> applyRecords) {
			return switch (key.kind()) {
				case CLASS -> {
					int before = targetClass.access;
					targetClass.access = applyAccess(targetClass.access);
					applyRecords.add(new ApplyRecord("class", key.display(), before, targetClass.access, describeSources()));
					yield 1;
				}
				case FIELD -> applyFields(targetClass, applyRecords);
				case METHOD -> applyMethods(targetClass, applyRecords);
			};
		}

		private int applyFields(ClassNode targetClass, List<ApplyRecord> applyRecords) {
			if (targetClass.fields == null) {
				return 0;
			}
			int matched = 0;
			// Fields are matched by name alone, because their keys carry no descriptor.
			for (FieldNode field : targetClass.fields) {
				if (key.name().equals(field.name)) {
					int before = field.access;
					field.access = applyAccess(field.access);
					applyRecords.add(new ApplyRecord("field", key.display(), before, field.access, describeSources()));
					matched++;
				}
			}
			return matched;
		}

		private int applyMethods(ClassNode targetClass, List<ApplyRecord> applyRecords) {
			if (targetClass.methods == null) {
				return 0;
			}
			int matched = 0;
			for (MethodNode method : targetClass.methods) {
				// Methods must match both name and exact descriptor, so overloads with other
				// descriptors are left alone.
				if (key.name().equals(method.name) && key.descriptor().equals(method.desc)) {
					int before = method.access;
					method.access = applyAccess(method.access);
					applyRecords.add(new ApplyRecord("method", key.display(), before, method.access, describeSources()));
					matched++;
				}
			}
			return matched;
		}

		private int applyAccess(int currentAccess) {
			// Only the three visibility bits are cleared; flags such as static are kept. For
			// example protected final (0x0014) with rank 3 and REMOVE gives 0x0010, then 0x0011,
			// then 0x0001.
			int withoutVisibility = currentAccess & ~Opcodes.ACC_PUBLIC
					& ~Opcodes.ACC_PRIVATE
					& ~Opcodes.ACC_PROTECTED;
			// Visibility is replaced outright, so a merged rank of private would narrow a public
			// member. Default access sets no bit.
			int withVisibility = withoutVisibility | switch (visibilityRank) {
				case 0 -> Opcodes.ACC_PRIVATE;
				case 1 -> 0;
				case 2 -> Opcodes.ACC_PROTECTED;
				case 3 -> Opcodes.ACC_PUBLIC;
				default -> throw new IllegalStateException("Invalid visibility rank " + visibilityRank);
			};
			return switch (finalAction) {
				case KEEP -> withVisibility;
				case ADD -> withVisibility | Opcodes.ACC_FINAL;
				case REMOVE -> withVisibility & ~Opcodes.ACC_FINAL;
			};
		}

		String describe() {
			return key.display() + " => " + visibilityName(visibilityRank)
					+ finalSuffix(finalAction) + " | sources: " + describeSources();
		}

		private String describeSources() {
			// Sorting makes the sources text the same no matter which JAR was read first.
			return sources.stream()
					.map(SourceRule::sourceDisplay)
					.sorted()
					.toList()
					.toString();
		}
	}

	private record ApplyRecord(
			String kind,
			String target,
			int before,
			int after,
			String sources
	) {

		@Override
		public String toString() {
			return kind + " " + target + ": " + accessName(before) + " -> "
					+ accessName(after) + " | sources=" + sources;
		}
	}

	/**
	 * Holds only the number of warnings; their text is kept in ScanResult.
	 */
	private record ScanSummary(int jarsScanned, int atFilesRead, int sourceRules, int warnings) {

		static ScanSummary empty() {
			return new ScanSummary(0, 0, 0, 0);
		}
	}

	private record ScanResult(
			Map<MemberKey, MergedRule> rules,
			ScanSummary summary,
			List<String> warnings
	) {
	}

	private static String visibilityName(int visibilityRank) {
		return switch (visibilityRank) {
			case 0 -> "private";
			case 1 -> "default";
			case 2 -> "protected";
			case 3 -> "public";
			default -> "unknown";
		};
	}

	private static String finalSuffix(FinalAction finalAction) {
		return switch (finalAction) {
			case KEEP -> "";
			case ADD -> "+f";
			case REMOVE -> "-f";
		};
	}

	private static String accessName(int access) {
		String visibility;
		// Public is tested first, so when several visibility bits are set the widest one is shown.
		if ((access & Opcodes.ACC_PUBLIC) != 0) {
			visibility = "public";
		} else if ((access & Opcodes.ACC_PROTECTED) != 0) {
			visibility = "protected";
		} else if ((access & Opcodes.ACC_PRIVATE) != 0) {
			visibility = "private";
		} else {
			visibility = "default";
		}
		return visibility + ((access & Opcodes.ACC_FINAL) != 0 ? "+final" : "");
	}
}
