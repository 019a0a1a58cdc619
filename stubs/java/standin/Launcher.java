/*
 * Unlike the game's launcher, which transforms each class as it loads, this one drives Mixin by
 * hand: it steps the environment through its phases by reflection and runs the transformer once,
 * on the screen class alone.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.Type;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for the game's launcher, run with the game directory as its working directory: it
 * loads the mods in mods/, registers their mixin configs, has the real Mixin library transform
 * the screen class, and prints the access of that class as the game then sees it.
 */
public final class Launcher {

	private static final String SCREEN = "net.minecraft.client.gui.screens.inventory.AbstractContainerScreen";

	public static void main(String[] args) throws Exception {
		Path modsDirectory = Paths.get(System.getProperty("user.dir")).resolve("mods");
		List<URL> jars = new ArrayList<>();
		List<String> configs = new ArrayList<>();
		if (Files.isDirectory(modsDirectory)) {
			try (Stream<Path> files = Files.list(modsDirectory)) {
				for (Path jar : files.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) {
					jars.add(jar.toUri().toURL());
					configs.addAll(mixinConfigs(jar));
				}
			}
		}
		ClassLoader gameLoader = new URLClassLoader(jars.toArray(URL[]::new), Launcher.class.getClassLoader());
		StandInMixinService.gameLoader = gameLoader;

		MixinBootstrap.init();
		configs.forEach(Mixins::addConfiguration);
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

		byte[] original;
		try (InputStream in = gameLoader.getResourceAsStream(SCREEN.replace('.', '/') + ".class")) {
			original = in.readAllBytes();
		}
		byte[] transformed = ((StandInMixinService) MixinService.getService()).createTransformer()
				.transformClassBytes(SCREEN, SCREEN, original);
		var screenLoader = new ClassLoader(gameLoader) {
			Class<?> define(byte[] bytes) {
				return defineClass(SCREEN, bytes, 0, bytes.length);
			}
		};
		Class<?> screen = screenLoader.define(transformed);

		System.out.println("class " + screen.getName() + ": " + access(screen.getModifiers()));
		TreeSet<String> members = new TreeSet<>();
		for (Field field : screen.getDeclaredFields()) {
			members.add("field " + field.getName() + ": " + access(field.getModifiers()));
		}
		for (Method method : screen.getDeclaredMethods()) {
			members.add("method " + method.getName() + Type.getMethodDescriptor(method) + ": "
					+ access(method.getModifiers()));
		}
		members.forEach(System.out::println);
	}

	/** The configs that the jar's neoforge.mods.toml names under [[mixins]]. */
	private static List<String> mixinConfigs(Path jarPath) throws IOException {
		List<String> configs = new ArrayList<>();
		try (JarFile jar = new JarFile(jarPath.toFile())) {
			JarEntry toml = jar.getJarEntry("META-INF/neoforge.mods.toml");
			if (toml == null) {
				return configs;
			}
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(jar.getInputStream(toml), StandardCharsets.UTF_8))) {
				boolean inMixins = false;
				for (String line; (line = reader.readLine()) != null; ) {
					String trimmed = line.trim();
					if (trimmed.startsWith("[")) {
						inMixins = trimmed.equals("[[mixins]]");
					} else if (inMixins && trimmed.matches("config\\s*=\\s*\".*\"")) {
						configs.add(trimmed.substring(trimmed.indexOf('"') + 1, trimmed.length() - 1));
					}
				}
			}
		}
		return configs;
	}

	private static String access(int modifiers) {
		boolean packagePrivate = (modifiers & (Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE)) == 0;
		return ((packagePrivate ? "package-private " : "") + Modifier.toString(modifiers)).trim();
	}
}
