package org.almelin.dicom.viewer3d.vr;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.util.StringUtil;

/**
 * Software (Mesa llvmpipe) OpenGL renderer.
 *
 * <p>
 * When chosen, this class {@linkplain System#load(String) System.load}s the {@code libgallium_wgl} and
 * {@code opengl32} Mesa DLLs from the Mesa folder, then points jogamp at that folder and tells it to use the WGL
 * variant of its GDI functions.
 *
 * <p>
 * The renderer is loaded only when the {@code opengl.software} persisted property or the
 * {@code -Dalmelin.3d.software} system property is set.
 */
public final class SoftwareGl {

  private static final Logger LOGGER = LoggerFactory.getLogger(SoftwareGl.class);

  /** A persisted boolean that turns software rendering on. */
  public static final String P_SOFTWARE_GL = "opengl.software";
  /** A system property that forces software rendering for a single run. */
  public static final String P_FORCE_SOFTWARE = "almelin.3d.software";
  /** A system property naming a directory containing {@value #GALLIUM_DLL} and {@value #OPENGL_DLL}. */
  public static final String P_MESA_PATH = "almelin.3d.mesa.path";

  private static final String GALLIUM_DLL = "libgallium_wgl.dll";
  private static final String OPENGL_DLL = "opengl32.dll";
  private static final String PRIMARY_LIB_PATH = "jogamp.primary.library.path";
  private static final String WGL_GDI_FUNCS = "jogl.windows.useWGLVersionOf5WGLGDIFuncSet";

  /**
   * Volatile so that isActive, which takes no lock, sees the value written inside the synchronized
   * loadIfChosen.
   */
  private static volatile boolean active;

  private SoftwareGl() {
  }

  /**
   * Whether a usable Mesa renderer ships with this install: both DLLs are present in the folder given by
   * {@value #P_MESA_PATH}, else in {@code <launcher-dir>/app/mesa} of the jpackage launcher.
   */
  public static boolean isAvailable() {
    var dir = mesaDir();
    return dir != null && Files.isRegularFile(dir.resolve(GALLIUM_DLL)) && Files.isRegularFile(dir.resolve(OPENGL_DLL));
  }

  /**
   * Why software rendering cannot run, or {@code null} when it is available or the system is not Windows.
   */
  public static String unavailableReason() {
    // A non-Windows system gives null here, the same as "available", so callers show no reason
    // there.
    if (!System.getProperty("os.name", "").startsWith("Windows")) {
      return null;
    }
    var dir = mesaDir();
    if (dir == null) {
      return "the viewer's install folder is unknown";
    }
    for (var dll : new String[] { GALLIUM_DLL, OPENGL_DLL }) {
      if (!Files.isRegularFile(dir.resolve(dll))) {
        return dir.resolve(dll) + " is missing";
      }
    }
    return null;
  }

  /** Whether the persisted {@code opengl.software} property or the {@code -Dalmelin.3d.software} system property is set. */
  public static boolean isChosen() {
    // Boolean.getBoolean is true only when the system property equals "true", ignoring case. Any
    // other value falls through to the persisted setting.
    return Boolean.getBoolean(P_FORCE_SOFTWARE)
      || GuiUtils.getUICore().getLocalPersistence().getBooleanProperty(P_SOFTWARE_GL, false);
  }

  public static void setChosen(boolean chosen) {
    GuiUtils.getUICore().getLocalPersistence().putBooleanProperty(P_SOFTWARE_GL, chosen);
  }

  /** Whether the renderer was actually loaded into this process. */
  public static boolean isActive() {
    return active;
  }

  /**
   * Load the Mesa renderer if it was chosen. A no-op when it is already loaded, not chosen or not available.
   */
  static synchronized void loadIfChosen() {
    if (active || !isChosen()) {
      return;
    }
    if (!isAvailable()) {
      LOGGER.warn("Software 3D was chosen but the Mesa renderer is not in this install");
      return;
    }
    var dir = mesaDir();
    try {
      // Java cannot change its own environment, so the variable is set through the native call. It
      // is set before either DLL is loaded.
      setProcessEnv("GALLIUM_DRIVER", "llvmpipe");
      System.load(dir.resolve(GALLIUM_DLL).toString());
      System.load(dir.resolve(OPENGL_DLL).toString());
      // The jogamp properties are set only after both loads succeed. A failed load leaves jogamp
      // on its default library path.
      System.setProperty(PRIMARY_LIB_PATH, dir.toString());
      System.setProperty(WGL_GDI_FUNCS, "true");
      // Set last, so a failure in any earlier step leaves the renderer inactive and a later call
      // may try again.
      active = true;
      LOGGER.info("Software 3D: Mesa renderer loaded from {}", dir);
    } catch (Throwable t) {
      LOGGER.error("Software 3D: cannot load the Mesa renderer from {}", dir, t);
    }
  }

  // Sets a variable in this process's environment block via kernel32 SetEnvironmentVariableW.
  private static void setProcessEnv(String name, String value) throws Throwable {
    var linker = Linker.nativeLinker();
    // The global arena keeps kernel32 loaded for the rest of the process.
    var kernel32 = SymbolLookup.libraryLookup("kernel32", Arena.global());
    var setEnv = linker.downcallHandle(
      kernel32.find("SetEnvironmentVariableW").orElseThrow(),
      FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
    try (var arena = Arena.ofConfined()) {
      // allocateFrom adds a terminator sized for the charset, giving the NUL-terminated UTF-16
      // strings that the W function expects.
      int ok = (int) setEnv.invokeExact(
        arena.allocateFrom(name, StandardCharsets.UTF_16LE), arena.allocateFrom(value, StandardCharsets.UTF_16LE));
      // Zero means the call failed. This is only logged, and loading goes on.
      if (ok == 0) {
        LOGGER.warn("Software 3D: cannot set {}", name);
      }
    }
  }

  /**
   * The explicit path wins on any OS. The launcher-relative default applies only on Windows. Any
   * failure, such as a malformed path, gives null and therefore "not available".
   */
  private static Path mesaDir() {
    try {
      var custom = System.getProperty(P_MESA_PATH);
      if (StringUtil.hasText(custom)) {
        return Path.of(custom);
      }
      if (!System.getProperty("os.name", "").startsWith("Windows")) {
        return null;
      }
      // The Mesa DLLs are expected in app/mesa next to the jpackage launcher.
      var exe = System.getProperty("jpackage.app-path");
      if (!StringUtil.hasText(exe)) {
        return null;
      }
      var parent = Path.of(exe).getParent();
      return parent == null ? null : parent.resolve("app").resolve("mesa");
    } catch (Exception e) {
      LOGGER.error("Software 3D: cannot locate the Mesa folder", e);
      return null;
    }
  }
}
