/*
 * Shows one series as a GPU ray-cast volume in a Swing GL panel, with mask cuts, crop, picking and
 * 3D measures layered on top. A volume is built in the background, then installed on the EDT,
 * which makes a full kept mask, clears the history and sets the window. Each look change rebuilds
 * the transfer function and a value-indexed RGBA table on the EDT and flags it dirty; the GL
 * thread's display uploads the volume and the table lazily, binds the mask and draws one screen
 * quad. Mask edits and picks run one at a time on a single worker, and their results are applied
 * on the EDT, where cutRunning keeps a second edit from starting.
 */
package org.almelin.dicom.viewer3d.vr;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.joml.Matrix4d;
import org.joml.Vector2d;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.joml.Vector4d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.util.FontTools;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.viewer3d.ActionVol;
import org.almelin.dicom.viewer3d.EventManager;
import org.almelin.dicom.viewer3d.Messages;
import org.almelin.dicom.viewer3d.Shortcuts3d;
import org.almelin.dicom.viewer3d.geometry.Camera;
import org.almelin.dicom.viewer3d.geometry.CameraFraming;

/**
 * The 3D view: a GL panel ray-casting the volume of a series on the GPU. The volume is a 3D
 * texture in {@link VolumeSpace} texture order; each ray from the inverse view-projection marches
 * through the crop box, skips voxels the {@link KeptMask} removed, colours the values through the
 * preset's colour map under the layer's window (the {@link TransferFunction} rule, baked into a
 * lookup over the volume's value range), shades by the central-difference gradient when shading is
 * on, and composites front to back until nearly opaque. The lasso and the 3D annotations are drawn
 * over the picture with Java2D.
 */
public final class View3d extends GLJPanel implements ViewCanvas<DicomImageElement>, GLEventListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(View3d.class);

  static {
    // Before any GL profile is made.
    SoftwareGl.loadIfChosen();
  }

  /** Entries of the value-to-colour lookup handed to the shader. */
  private static final int TRANSFER_SIZE = 4096;
  /** Opacity from which a voxel counts as visible for picking and flooding. */
  private static final double MIN_OPACITY = 0.05;
  /** Erosion steps that split an object from what touches it through thin bridges. */
  private static final int SEPARATION = 1;
  /**
   * Three degrees per movie tick; with the 40 ms timer that is 25 ticks, or 75 degrees, per
   * second, so a full turn takes about 4.8 s.
   */
  private static final double MOVIE_STEP = Math.toRadians(3);

  /**
   * Passes each quad corner through unchanged as its normalized device coordinate. The GLSL
   * version line is prepended in init, and the defines map the old attribute and varying keywords
   * for GLSL 1.30 and later.
   */
  private static final String VERTEX_SHADER = """
      #if __VERSION__ >= 130
      #define attribute in
      #define varying out
      #endif
      attribute vec2 aPos;
      varying vec2 vNdc;
      void main() {
        vNdc = aPos;
        gl_Position = vec4(aPos, 0.0, 1.0);
      }
      """;

  /**
   * Per fragment: the ray from the near to the far plane is clipped to the crop box by a slab
   * test, so crop fractions 0..1 give a box from -uTexelSize to +uTexelSize, and tMin is held at 0
   * or more. It then samples at uStep starting half a step in, for at most 4096 steps. valueAt
   * scales the normalized 16-bit texel by 65535 and subtracts uValueOffset, and transfer reads the
   * centre of table entry i at (i + 0.5) / n. The opacity correction turns alpha 0.5 with a step
   * half a voxel long into 1 - 0.5^0.5, about 0.29. The output alpha is always 1.
   */
  private static final String FRAGMENT_SHADER = """
      #if __VERSION__ >= 130
      #define varying in
      #define texture3D texture
      #define texture2D texture
      out vec4 fragColor;
      #else
      #define fragColor gl_FragColor
      #endif
      uniform sampler3D uVolume;
      uniform sampler2D uTransfer;
      uniform sampler3D uKept;
      uniform mat4 uInvViewProj;
      uniform vec3 uTexelSize;
      uniform vec3 uCropMin;
      uniform vec3 uCropMax;
      uniform float uValueOffset;
      uniform float uValueMin;
      uniform float uValueRange;
      uniform float uStep;
      uniform float uVoxelX;
      uniform vec3 uVoxelTex;
      uniform int uShading;
      varying vec2 vNdc;

      float valueAt(vec3 t) {
        return texture3D(uVolume, t).r * 65535.0 - uValueOffset;
      }

      vec4 transfer(float v) {
        float n = float(%d);
        float i = clamp((v - uValueMin) / uValueRange, 0.0, 1.0) * (n - 1.0);
        return texture2D(uTransfer, vec2((i + 0.5) / n, 0.5));
      }

      void main() {
        vec4 near = uInvViewProj * vec4(vNdc, -1.0, 1.0);
        vec4 far = uInvViewProj * vec4(vNdc, 1.0, 1.0);
        vec3 origin = near.xyz / near.w;
        vec3 dir = normalize(far.xyz / far.w - origin);
        vec3 boxMin = (2.0 * uCropMin - 1.0) * uTexelSize;
        vec3 boxMax = (2.0 * uCropMax - 1.0) * uTexelSize;
        vec3 inv = 1.0 / dir;
        vec3 t0 = (boxMin - origin) * inv;
        vec3 t1 = (boxMax - origin) * inv;
        vec3 tNear = min(t0, t1);
        vec3 tFar = max(t0, t1);
        float tMin = max(max(tNear.x, tNear.y), max(tNear.z, 0.0));
        float tMax = min(min(tFar.x, tFar.y), tFar.z);
        vec4 acc = vec4(0.0);
        float t = tMin + 0.5 * uStep;
        for (int i = 0; i < 4096; i++) {
          if (t > tMax || acc.a > 0.98) {
            break;
          }
          vec3 tex = (origin + dir * t) / uTexelSize * 0.5 + 0.5;
          t += uStep;
          float kept = texture3D(uKept, tex).r;
          if (kept < 0.5) {
            continue;
          }
          // Near a removed region the value is drawn towards the lowest one, so what is removed
          // leaves no shell through the interpolation with its kept neighbours.
          float v = mix(uValueMin, valueAt(tex), kept);
          vec4 c = transfer(v);
          if (c.a <= 0.0) {
            continue;
          }
          // Opacity per texture voxel along x, corrected for the step length.
          float a = 1.0 - pow(1.0 - min(c.a, 0.9999), uStep / uVoxelX);
          vec3 rgb = c.rgb;
          if (uShading != 0) {
            vec3 g = vec3(
                valueAt(tex + vec3(uVoxelTex.x, 0.0, 0.0)) - valueAt(tex - vec3(uVoxelTex.x, 0.0, 0.0)),
                valueAt(tex + vec3(0.0, uVoxelTex.y, 0.0)) - valueAt(tex - vec3(0.0, uVoxelTex.y, 0.0)),
                valueAt(tex + vec3(0.0, 0.0, uVoxelTex.z)) - valueAt(tex - vec3(0.0, 0.0, uVoxelTex.z)));
            // Texture steps are not world steps: scale by the texel extent per axis.
            g = g / (uVoxelTex * uTexelSize);
            if (length(g) > 1e-3) {
              vec3 n = normalize(g);
              float diffuse = abs(dot(n, dir));
              float specular = pow(diffuse, 24.0);
              rgb = rgb * (0.25 + 0.75 * diffuse) + vec3(0.25 * specular);
            }
          }
          acc.rgb += (1.0 - acc.a) * a * rgb;
          acc.a += (1.0 - acc.a) * a;
        }
        fragColor = vec4(acc.rgb, 1.0);
      }
      """.formatted(TRANSFER_SIZE);

  /**
   * A single daemon thread, so edits, picks and the bone crop run one at a time in the order they
   * are submitted, and the thread does not keep the JVM alive.
   */
  private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "3D view worker"); // NON-NLS
    thread.setDaemon(true);
    return thread;
  });

  private final EventManager eventManager;
  private final Camera camera = new Camera(this);
  /**
   * Every change the layer reports calls lookChanged, which rebuilds the transfer function and the
   * table.
   */
  private final RenderingLayer<DicomImageElement> layer = new RenderingLayer<>(this::lookChanged);
  private final Lasso lasso = new Lasso();
  private final Annotations3d annotations = new Annotations3d();
  private final EditHistory history = new EditHistory();
  /**
   * The GPU copy of the kept mask, which display binds; init invalidates it so it is uploaded
   * again into a new context.
   */
  private final KeptMaskTexture keptTexture = new KeptMaskTexture();
  /**
   * Snapshots in the order they were taken; snapshotIndex points into this list and is -1 until
   * the first snapshot.
   */
  private final List<ViewSnapshot> snapshots = new ArrayList<>();
  private final Timer movie;
  private final Timer hintTimer;
  private final LengthGesture lengthGesture;
  private final LengthGesture arrowGesture;

  /**
   * CT_BONE until another preset is chosen; its window is only used for HU volumes (see
   * resetWindow).
   */
  private Preset preset = Preset.CT_BONE;
  /**
   * These fields are null until the first volume is installed by setVolume, which sets volTexture,
   * space and kept together on the EDT.
   */
  private DicomVolTexture volTexture;
  private VolumeSpace space;
  private KeptMask kept;
  /**
   * Rebuilt on each look change; null before the first one, and pickUnavailableReason reports that
   * case.
   */
  private TransferFunction transfer;
  private boolean cropEnabled;
  /**
   * Crop bounds as fractions of the volume, from 0 to 1 on each axis (see cropMin and cropMax).
   */
  private CropBox cropBox = CropBox.FULL;
  /**
   * The crop state when the current crop gesture began; null between gestures.
   */
  private EditHistory.CropState cropGestureStart;
  private int snapshotIndex = -1;
  /**
   * True from the submission of a mask edit until its result has been handled on the EDT; while it
   * is set, new edits, undo and redo are ignored.
   */
  private boolean cutRunning;
  private boolean autoCropRunning;
  /**
   * The last reason reported to the tools, so that lookChanged notifies them only when the reason
   * changes.
   */
  private String lastPickReason;
  private String hint;
  /**
   * Written by display on the GL thread, and may be read from other threads, hence volatile.
   */
  private volatile boolean validContent;

  // GL state, touched on the GL thread only.
  private int program;
  private int quadBuffer;
  private int vertexArray;
  private int volumeTextureId;
  /**
   * The volume whose texture sits in volumeTextureId, compared by reference; a different volume
   * triggers a new upload.
   */
  private DicomVolTexture uploadedVolume;
  private int transferTextureId;
  /**
   * Built on the EDT by lookChanged and read by display; a new array replaces it, and the one
   * already read is never written to.
   */
  private float[] transferTable;
  private boolean transferDirty;
  /**
   * The value range that the uploaded table spans. It is set together with the upload, and the
   * range starts at 1 so that it can never divide by zero.
   */
  private float transferMin;
  private float transferRange = 1;

  public View3d(EventManager eventManager) {
    // GL2ES2 covers both desktop GL and ES 2 contexts, which is the reason the shaders carry the
    // version defines.
    super(new GLCapabilities(GLProfile.get(GLProfile.GL2ES2)));
    this.eventManager = eventManager;
    addGLEventListener(this);
    setFocusable(true);
    // Each tick turns the camera 3 degrees about the view's vertical axis.
    movie = new Timer(40, e -> camera.rotateAboutView(new Vector3d(0, 1, 0), MOVIE_STEP));
    // Hides the hint once, 3 s after the latest showHint call.
    hintTimer = new Timer(3000, e -> showHint(null));
    hintTimer.setRepeats(false);
    Runnable missed = () -> showHint(Messages.getString("pick.nothingFound"));
    // A length picks its two ends through pickAsync and then goes to measured; a press that hits
    // nothing shows the hint instead.
    lengthGesture = new LengthGesture(this::pickAsync, this::measured, missed, this::repaint);
    // An arrow has the same gesture, but the arrow is added with an empty label rather than a
    // measured one.
    arrowGesture = new LengthGesture(this::pickAsync,
        (a, b) -> addAnnotation(Annotations3d.Kind.ARROW, a, b.texCoord(), ""), missed, this::repaint);
    // Any change to the history (a push, undo, redo or clear) refreshes the toolbars.
    history.addListener(this::notifyTools);
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        Shortcuts3d.handle(View3d.this, e);
      }
    });
  }

  /** Loads the series' volume in the background and shows it. */
  public void setSeries(MediaSeries<DicomImageElement> series) {
    // Built on the common pool, off the EDT. The result or the failure is handled on the EDT;
    // after a failure the previous volume, if any, stays shown.
    CompletableFuture.supplyAsync(() -> new DicomVolTexture(series))
        .whenComplete((volume, e) -> SwingUtilities.invokeLater(() -> {
          if (e != null) {
            LOGGER.error("Cannot build the 3D volume", e); // NON-NLS
          } else {
            setVolume(volume);
          }
        }));
  }

  /** Shows a volume: a full kept mask, no history, the preset's look. */
  private void setVolume(DicomVolTexture volume) {
    // volTexture has to be set before resetWindow, which checks whether the values are HU. Through
    // setWindow, resetWindow also builds the transfer table over this volume's range. The history
    // is cleared because its entries belong to the old mask.
    volTexture = volume;
    space = volume.getVolumeSpace();
    kept = new KeptMask(space);
    history.clear();
    resetWindow();
  }

  /** Gives back the window the view starts with: the preset's over HU, else the whole range's. */
  public void resetWindow() {
    // Non-HU values get a window over their whole range: min 0 and max 4095 give width 4095 and
    // centre round(2047.5) = 2048. When no volume is loaded, the preset's window is used.
    if (volTexture != null && !volTexture.isHounsfield()) {
      // The presets are laid over HU; other values get a window over their whole range.
      setWindow(Math.round(volTexture.getMaxValue() - volTexture.getMinValue()),
          Math.round((volTexture.getMaxValue() + volTexture.getMinValue()) / 2));
    } else {
      setWindow(preset.windowWidth(), preset.windowCenter());
    }
  }

  @Override
  public EventManager getEventManager() {
    return eventManager;
  }

  public Camera getCamera() {
    return camera;
  }

  public RenderingLayer<DicomImageElement> getRenderingLayer() {
    return layer;
  }

  public Preset getVolumePreset() {
    return preset;
  }

  /** Changes the colour map and takes the preset's window; the preset choice follows. */
  public void setVolumePreset(Preset preset) {
    this.preset = preset;
    setWindow(preset.windowWidth(), preset.windowCenter());
    // The preset choice in the toolbar is updated only while this view is the selected pane, and
    // it is updated without firing its action.
    if (eventManager.getSelectedViewPane() == this) {
      eventManager.getAction(ActionVol.VOL_PRESET)
          .ifPresent(a -> a.setSelectedItemWithoutTriggerAction(preset));
    }
  }

  /** Sets the window and level as one change of the look. */
  private void setWindow(int width, int center) {
    // Reporting is off during the two setters, so the layer does not rebuild the look for each of
    // them. Re-enabling reports once, which makes lookChanged run a single time with both values.
    // The layer raises any width below 1 to 1.
    layer.setEnableRepaint(false);
    layer.setWindowWidth(width);
    layer.setWindowCenter(center);
    layer.setEnableRepaint(true);
  }

  public DicomVolTexture getVolTexture() {
    return volTexture;
  }

  /** Whether a frame of the volume has been drawn. */
  public boolean hasValidContent() {
    return validContent;
  }

  public Lasso getLasso() {
    return lasso;
  }

  public EditHistory getEditHistory() {
    return history;
  }

  public boolean isCutRunning() {
    return cutRunning;
  }

  public boolean isAutoCropRunning() {
    return autoCropRunning;
  }

  public CropBox getCropBox() {
    return cropBox;
  }

  public boolean isCropEnabled() {
    return cropEnabled;
  }

  /**
   * Sets the crop. A gesture ({@code adjusting} calls, then a final one) is recorded as one edit,
   * and only when the state changed.
   */
  public void setCropBox(boolean enabled, CropBox box, boolean adjusting) {
    // The first call of a gesture records the state from before it; every call applies its box at
    // once. The final non-adjusting call compares the recorded start with the end and pushes one
    // edit, whose undo and redo go back through applyCropState. A lone non-adjusting call both
    // starts and ends a gesture; if its box equals the current state, nothing is pushed.
    EditHistory.CropState now = new EditHistory.CropState(cropEnabled, cropBox);
    if (cropGestureStart == null) {
      cropGestureStart = now;
    }
    applyCropState(new EditHistory.CropState(enabled, box));
    if (!adjusting) {
      EditHistory.CropState before = cropGestureStart;
      cropGestureStart = null;
      if (!before.equals(new EditHistory.CropState(enabled, box))) {
        history.push(EditHistory.crop(before, new EditHistory.CropState(enabled, box), this::applyCropState));
      }
    }
  }

  /**
   * Changes the state without touching the history, so undo and redo can use it too.
   */
  private void applyCropState(EditHistory.CropState state) {
    cropEnabled = state.enabled();
    cropBox = state.box();
    notifyTools();
  }

  public boolean isWholeVolumeShown() {
    // True when the mask is absent or full, and the crop is either off or covers the whole volume.
    return (kept == null || kept.isFull()) && (!cropEnabled || cropBox.isFull());
  }

  private Vector3d cropMin() {
    // A new vector on each call, so callers may change it in place, as fitToVisible does. With the
    // crop off, the box is the whole unit cube.
    return cropEnabled ? new Vector3d(cropBox.minX(), cropBox.minY(), cropBox.minZ()) : new Vector3d();
  }

  private Vector3d cropMax() {
    return cropEnabled ? new Vector3d(cropBox.maxX(), cropBox.maxY(), cropBox.maxZ()) : new Vector3d(1);
  }

  // ---- look -------------------------------------------------------------------------------

  private void lookChanged() {
    // A new transfer function is built on every change, even before a volume exists; the table
    // needs the volume's value range, so it waits for one.
    transfer = new TransferFunction(preset.lutRgba(), layer.getWindowWidth(), layer.getWindowCenter(),
        layer.getOpacity(), preset.lutShape());
    if (volTexture != null) {
      transferTable = transferTable(transfer, preset.lutRgba(), volTexture.getMinValue(), volTexture.getMaxValue());
      transferDirty = true;
    }
    String reason = pickUnavailableReason();
    // The reason may be null, so the two cases are compared separately; the tools are told only
    // when the reason changes.
    if (reason == null ? lastPickReason != null : !reason.equals(lastPickReason)) {
      lastPickReason = reason;
      notifyTools();
    }
    repaint();
  }

  /**
   * RGBA per value over {@code [min, max]}: the colour map entry and the opacity that the
   * transfer function gives each value.
   */
  private static float[] transferTable(TransferFunction transfer, byte[] lut, float min, float max) {
    // The table has 4096 entries spread evenly from min to max: for min -1024 and max 3071, entry
    // 0 holds -1024, entry 4095 holds 3071, and each step is about 1.0.
    float[] table = new float[TRANSFER_SIZE * 4];
    // The number of colour map entries, 256 for the presets.
    int width = lut.length / 4;
    for (int i = 0; i < TRANSFER_SIZE; i++) {
      double value = min + (max - min) * i / (TRANSFER_SIZE - 1.0);
      // Entry centres as TransferFunction.opacity samples them.
      double pos = transfer.windowed(value) - 0.5;
      // Blends the two entries around pos: pos 10.25 gives 0.75 of entry 10 plus 0.25 of entry 11.
      // At either end both indices clamp to the same entry, so pos -0.5 gives entry 0 alone.
      int i0 = (int) Math.floor(pos);
      double f = pos - i0;
      int a = Math.clamp(i0, 0, width - 1);
      int b = Math.clamp(i0 + 1, 0, width - 1);
      for (int c = 0; c < 3; c++) {
        // The & 0xFF reads each signed byte as 0..255 before it is scaled to 0..1.
        table[i * 4 + c] = (float) (((lut[a * 4 + c] & 0xFF) * (1 - f) + (lut[b * 4 + c] & 0xFF) * f) / 255.0);
      }
      // Alpha comes from the transfer function's opacity, not from the colour map's own alpha
      // byte.
      table[i * 4 + 3] = (float) transfer.opacity(value);
    }
    return table;
  }

  // ---- GL -----------------------------------------------------------------------------------

  @Override
  public void init(GLAutoDrawable drawable) {
    GL2ES2 gl = drawable.getGL().getGL2ES2();
    // The context's version line goes in front of each source, so the shaders' #if __VERSION__
    // branches match the context.
    String version = drawable.getContext().getGLSLVersionString();
    program = gl.glCreateProgram();
    gl.glAttachShader(program, shader(gl, GL2ES2.GL_VERTEX_SHADER, version + VERTEX_SHADER));
    gl.glAttachShader(program, shader(gl, GL2ES2.GL_FRAGMENT_SHADER, version + FRAGMENT_SHADER));
    // Binds aPos to attribute 0 before linking, because display feeds the quad through attribute
    // 0.
    gl.glBindAttribLocation(program, 0, "aPos"); // NON-NLS
    gl.glLinkProgram(program);
    int[] status = new int[1];
    gl.glGetProgramiv(program, GL2ES2.GL_LINK_STATUS, status, 0);
    // A link failure is logged together with the program's info log.
    if (status[0] == 0) {
      LOGGER.error("Cannot link the volume shader: {}", infoLog(gl, program, false)); // NON-NLS
    }
    int[] ids = new int[1];
    // On GL2ES3 contexts, the vertex array object is created here and bound again in each display
    // call.
    if (gl.isGL2ES3()) {
      // A core profile draws nothing without a vertex array object.
      gl.getGL2ES3().glGenVertexArrays(1, ids, 0);
      vertexArray = ids[0];
      gl.getGL2ES3().glBindVertexArray(vertexArray);
    }
    gl.glGenBuffers(1, ids, 0);
    quadBuffer = ids[0];
    gl.glBindBuffer(GL.GL_ARRAY_BUFFER, quadBuffer);
    // The four screen corners, in triangle-strip order, covering the whole viewport; 8 floats are
    // 32 bytes.
    FloatBuffer quad = Buffers.newDirectFloatBuffer(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});
    gl.glBufferData(GL.GL_ARRAY_BUFFER, 8L * Float.BYTES, quad, GL.GL_STATIC_DRAW);
    // None of the earlier volume, table or mask uploads belongs to this context, so the next
    // display uploads them again.
    uploadedVolume = null;
    transferDirty = true;
    keptTexture.invalidate();
  }

  /**
   * Compiles the shader and logs its info log on failure; the id is returned either way.
   */
  private static int shader(GL2ES2 gl, int type, String source) {
    int shader = gl.glCreateShader(type);
    gl.glShaderSource(shader, 1, new String[] {source}, null);
    gl.glCompileShader(shader);
    int[] status = new int[1];
    gl.glGetShaderiv(shader, GL2ES2.GL_COMPILE_STATUS, status, 0);
    if (status[0] == 0) {
      LOGGER.error("Cannot compile a volume shader: {}", infoLog(gl, shader, true)); // NON-NLS
    }
    return shader;
  }

  /**
   * Reads at most 4096 bytes of the log; GL writes the real length into length[0].
   */
  private static String infoLog(GL2ES2 gl, int id, boolean shader) {
    byte[] log = new byte[4096];
    int[] length = new int[1];
    if (shader) {
      gl.glGetShaderInfoLog(id, log.length, length, 0, log, 0);
    } else {
      gl.glGetProgramInfoLog(id, log.length, length, 0, log, 0);
    }
    return new String(log, 0, length[0]);
  }

  @Override
  public void dispose(GLAutoDrawable drawable) {
    GL2ES2 gl = drawable.getGL().getGL2ES2();
    // Deleting texture name 0 is ignored by GL, so textures that were never made do no harm here.
    keptTexture.destroy(gl);
    gl.glDeleteTextures(2, new int[] {volumeTextureId, transferTextureId}, 0);
    gl.glDeleteBuffers(1, new int[] {quadBuffer}, 0);
    if (vertexArray != 0) {
      gl.getGL2ES3().glDeleteVertexArrays(1, new int[] {vertexArray}, 0);
    }
    gl.glDeleteProgram(program);
    // With the ids back at 0, the next display and uploadTransfer create new textures.
    volumeTextureId = 0;
    transferTextureId = 0;
    uploadedVolume = null;
  }

  @Override
  public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
    // The projection reads the component size when it is asked for.
  }

  @Override
  public void display(GLAutoDrawable drawable) {
    GL2ES2 gl = drawable.getGL().getGL2ES2();
    gl.glClearColor(0f, 0f, 0f, 1f);
    gl.glClear(GL.GL_COLOR_BUFFER_BIT);
    // Local copies, since the EDT may replace these fields while the frame is drawn. Until both a
    // volume and a table exist, the frame stays black.
    DicomVolTexture volume = volTexture;
    float[] table = transferTable;
    if (volume == null || table == null) {
      return;
    }
    gl.glActiveTexture(GL.GL_TEXTURE0);
    // For a new volume, the old texture is replaced; the table is marked dirty because its value
    // range follows the volume.
    if (uploadedVolume != volume) {
      if (volumeTextureId != 0) {
        gl.glDeleteTextures(1, new int[] {volumeTextureId}, 0);
      }
      volumeTextureId = volume.createTexture(gl);
      uploadedVolume = volume;
      transferDirty = true;
    }
    if (transferDirty) {
      // The table and the range uniforms are updated together, so the shader's index always
      // matches the uploaded table. The floor of 1e-3 keeps a flat volume from dividing by zero.
      uploadTransfer(gl, table);
      transferMin = volume.getMinValue();
      transferRange = Math.max(volume.getMaxValue() - volume.getMinValue(), 1e-3f);
      transferDirty = false;
    }
    keptTexture.bind(gl, kept);
    // The transfer table goes to unit 1 and the volume to unit 0, and unit 0 is left active,
    // matching the sampler uniforms set below.
    gl.glActiveTexture(GL.GL_TEXTURE1);
    gl.glBindTexture(GL.GL_TEXTURE_2D, transferTextureId);
    gl.glActiveTexture(GL.GL_TEXTURE0);
    gl.glBindTexture(GL2ES2.GL_TEXTURE_3D, volumeTextureId);

    gl.glUseProgram(program);
    VolumeSpace s = space;
    Vector3d texel = s.texelSize();
    Vector3i tex = s.texture();
    Vector3d voxel = s.textureVoxelWorldSize(new Vector3d());
    // Half the smallest voxel, as the picker steps; twice that while the camera moves.
    double step = 0.5 * Math.min(voxel.x, Math.min(voxel.y, voxel.z)) * (camera.isAdjusting() ? 2 : 1);
    // Maps normalized device coordinates back to world space, which is where the shader builds
    // each ray.
    Matrix4d inverse = camera.getViewProjection().invert();
    gl.glUniformMatrix4fv(location(gl, "uInvViewProj"), 1, false, inverse.get(new float[16]), 0);
    gl.glUniform1i(location(gl, "uVolume"), 0);
    gl.glUniform1i(location(gl, "uTransfer"), 1);
    gl.glUniform1i(location(gl, "uKept"), KeptMaskTexture.UNIT);
    gl.glUniform3f(location(gl, "uTexelSize"), (float) texel.x, (float) texel.y, (float) texel.z);
    Vector3d min = cropMin();
    Vector3d max = cropMax();
    gl.glUniform3f(location(gl, "uCropMin"), (float) min.x, (float) min.y, (float) min.z);
    gl.glUniform3f(location(gl, "uCropMax"), (float) max.x, (float) max.y, (float) max.z);
    gl.glUniform1f(location(gl, "uValueOffset"), volume.unsignedOffset());
    gl.glUniform1f(location(gl, "uValueMin"), transferMin);
    gl.glUniform1f(location(gl, "uValueRange"), transferRange);
    gl.glUniform1f(location(gl, "uStep"), (float) step);
    gl.glUniform1f(location(gl, "uVoxelX"), (float) voxel.x);
    // One texel in texture coordinates per axis, e.g. 1/512 for 512 texels, which sets the
    // central-difference offsets for shading.
    gl.glUniform3f(location(gl, "uVoxelTex"), 1f / tex.x, 1f / tex.y, 1f / tex.z);
    gl.glUniform1i(location(gl, "uShading"), layer.isShading() ? 1 : 0);

    if (vertexArray != 0) {
      gl.getGL2ES3().glBindVertexArray(vertexArray);
    }
    gl.glBindBuffer(GL.GL_ARRAY_BUFFER, quadBuffer);
    gl.glEnableVertexAttribArray(0);
    gl.glVertexAttribPointer(0, 2, GL.GL_FLOAT, false, 0, 0);
    // Two triangles covering the viewport, so every pixel casts one ray.
    gl.glDrawArrays(GL.GL_TRIANGLE_STRIP, 0, 4);
    gl.glDisableVertexAttribArray(0);
    gl.glUseProgram(0);
    validContent = true;
  }

  private int location(GL2ES2 gl, String name) {
    // Looked up by name on each frame; a name the linker dropped gives -1, and GL ignores uniform
    // calls at -1.
    return gl.glGetUniformLocation(program, name);
  }

  private void uploadTransfer(GL2ES2 gl, float[] table) {
    // The texture name is created once and reused for later uploads.
    if (transferTextureId == 0) {
      int[] id = new int[1];
      gl.glGenTextures(1, id, 0);
      transferTextureId = id[0];
    }
    ByteBuffer rgba = Buffers.newDirectByteBuffer(TRANSFER_SIZE * 4);
    for (float v : table) {
      // Each float is clamped to 0..1 and scaled to a byte, e.g. 0.5 becomes round(127.5) = 128.
      rgba.put((byte) Math.round(Math.clamp(v, 0f, 1f) * 255));
    }
    rgba.flip();
    gl.glActiveTexture(GL.GL_TEXTURE1);
    gl.glBindTexture(GL.GL_TEXTURE_2D, transferTextureId);
    gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
    gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
    // Clamping to the edge keeps the samples near the ends of the table from blending with the
    // other end.
    gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
    gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
    gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, TRANSFER_SIZE, 1, 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, rgba);
    gl.glActiveTexture(GL.GL_TEXTURE0);
  }

  // ---- overlays -----------------------------------------------------------------------------

  @Override
  protected void paintComponent(Graphics g) {
    // The superclass paints the GL picture; the overlays below are drawn over it.
    super.paintComponent(g);
    // Works on a copy that the finally block disposes, so the antialiasing hint never reaches the
    // caller's Graphics.
    Graphics2D g2d = (Graphics2D) g.create();
    try {
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      lasso.draw(g2d);
      // The annotations and rubber bands need the volume space to be projected.
      if (space != null) {
        annotations.draw(g2d, this::project, getFont().deriveFont(Font.BOLD, 13f));
        rubberBand(g2d, lengthGesture, Annotations3d.Kind.LENGTH);
        rubberBand(g2d, arrowGesture, Annotations3d.Kind.ARROW);
      }
      if (hint != null) {
        // The hint is drawn 10 px from the left edge and 10 px above the bottom.
        FontTools.paintColorFontOutline(g2d, hint, 10f, getHeight() - 10f, Color.YELLOW);
      }
    } finally {
      g2d.dispose();
    }
  }

  private void rubberBand(Graphics2D g2d, LengthGesture gesture, Annotations3d.Kind kind) {
    // Nothing is drawn while no start is set or while the start lies behind the camera. During a
    // drag, the item runs from the start to the mouse point; before the drag only the start mark
    // is shown.
    Point2D start = gesture.start() == null ? null : project(gesture.start());
    if (start != null) {
      Point end = gesture.dragPoint();
      if (end != null) {
        // The item's second end repeats the start, because the screen end point is passed on its
        // own.
        Annotations3d.drawItem(g2d, new Annotations3d.Item(kind, gesture.start(), gesture.start(), ""), start, end);
      } else {
        Annotations3d.drawEndMark(g2d, start);
      }
    }
  }

  /** A texture-space point on screen, or null when behind the camera. */
  private Point2D project(Vector3d texCoord) {
    Vector3d world = space.worldOfTexCoord(texCoord, new Vector3d());
    Vector4d clip = camera.getViewProjection().transform(new Vector4d(world, 1));
    // A w of zero or less means the point lies at or behind the camera.
    if (clip.w <= 0) {
      return null;
    }
    // Maps normalized device coordinates to pixels with y flipped: x/w = 0 and y/w = 0 fall at the
    // panel's centre, and x/w = 1 at its right edge.
    return new Point2D.Double((clip.x / clip.w + 1) / 2 * getWidth(), (1 - clip.y / clip.w) / 2 * getHeight());
  }

  // ---- camera framing, snapshots, movie -----------------------------------------------------

  /** Centres and zooms on what is visible: the crop box and the kept voxels. */
  public void fitToVisible() {
    if (space == null) {
      return;
    }
    Vector3d min = cropMin();
    Vector3d max = cropMax();
    // Narrows the crop to the bounds of the kept cells when bounds() returns a box; cells x0..x1
    // cover x0/grid to (x1+1)/grid, so cells 20..59 of 100 give 0.2..0.6.
    VoxelFlood.Box box = VoxelFlood.bounds(kept.bits());
    if (box != null) {
      Vector3i grid = space.grid();
      min.max(new Vector3d((double) box.x0() / grid.x, (double) box.y0() / grid.y, (double) box.z0() / grid.z));
      max.min(new Vector3d((box.x1() + 1.0) / grid.x, (box.y1() + 1.0) / grid.y, (box.z1() + 1.0) / grid.z));
    }
    Vector3d worldMin = space.worldOfCrop(min.x, min.y, min.z, new Vector3d());
    Vector3d worldMax = space.worldOfCrop(max.x, max.y, max.z, new Vector3d());
    // Both sizes are raised to at least 1, so the aspect stays finite before the panel is laid
    // out.
    double aspect = (double) Math.max(1, getWidth()) / Math.max(1, getHeight());
    double zoom = CameraFraming.fitZoom(worldMin, worldMax, camera.getRotation(), Camera.FIELD_OF_VIEW, aspect);
    // Centres the pivot on the box, clears the pan, and zooms so the box fits; the zoom action
    // then shows the new factor.
    camera.setPivot(new Vector3d(worldMin).add(worldMax).mul(0.5));
    camera.setPan(new Vector2d(), 0);
    camera.setZoomFactor(zoom);
    eventManager.getAction(ActionW.ZOOM)
        .ifPresent(a -> a.setRealValue(camera.getZoomFactor(), false));
  }

  public void takeSnapshot() {
    snapshots.add(ViewSnapshot.of(this));
    // A new snapshot becomes the current one, so the next step counts from it.
    snapshotIndex = snapshots.size() - 1;
  }

  /** Shows the stored snapshot {@code step} places from the current one, cycling. */
  public void showSnapshot(int step) {
    if (snapshots.isEmpty()) {
      return;
    }
    // floorMod wraps around in both directions: with 3 snapshots at index 0, a step of -1 goes to
    // 2.
    snapshotIndex = Math.floorMod(snapshotIndex + step, snapshots.size());
    snapshots.get(snapshotIndex).applyTo(this);
  }

  public void toggleMovie() {
    if (movie.isRunning()) {
      movie.stop();
      // The camera is marked as adjusting while the movie runs, which makes display use the
      // doubled ray step.
      camera.setAdjusting(false);
    } else {
      camera.setAdjusting(true);
      movie.start();
    }
  }

  public boolean isMovieRunning() {
    return movie.isRunning();
  }

  // ---- lasso and cuts -----------------------------------------------------------------------

  public void lassoStart(Point p) {
    lasso.start(p);
    repaint();
  }

  public void lassoExtend(Point p) {
    lasso.extend(p);
    repaint();
  }

  public void lassoClose() {
    lasso.close();
    notifyTools();
  }

  public void lassoClear() {
    lasso.clear();
    notifyTools();
  }

  /** Cuts away what projects inside or outside the closed lasso, in the background. */
  public void cutLasso(LassoCut.Side side) {
    // Needs a closed lasso, no edit in progress, and a loaded volume.
    if (!lasso.isClosed() || cutRunning || kept == null) {
      return;
    }
    // The camera, the panel size and a copy of the lasso points are taken here, on the EDT, so the
    // cut uses the state from when it was asked for.
    Matrix4d viewProjection = camera.getViewProjection();
    int width = getWidth();
    int height = getHeight();
    List<Point2D> polygon = List.copyOf(lasso.points());
    // The lasso is cleared after the edit has been handled, whatever the outcome.
    runEdit(null, () -> {
      LassoCut.Result r = LassoCut.compute(space, viewProjection, width, height, polygon, side, kept.bits());
      LOGGER.debug("Lasso cut in {} ms, {} rows visited, {} skipped", // NON-NLS
          r.millis(), r.rowsVisited(), r.rowsSkipped());
      return r.diff();
    }, lasso::clear);
  }

  /** Keeps only the object under {@code p}. */
  public void keepOnlyAt(Point p) {
    floodAt(p, true);
  }

  /** Removes the object under {@code p}. */
  public void removeAt(Point p) {
    floodAt(p, false);
  }

  private void floodAt(Point p, boolean keep) {
    // Ignored while an edit runs, or while nothing can be picked.
    if (cutRunning || pickUnavailableReason() != null) {
      return;
    }
    Supplier<Optional<VolumePicker.Hit>> pick = pickTask(p);
    // The look and the volume are captured now, so a later change of either does not alter this
    // edit.
    TransferFunction visible = transfer;
    DicomVolTexture volume = volTexture;
    // Picks under p, grows the region of voxels with opacity of at least 0.05 from the hit, split
    // off by one erosion step, and turns it into a keep-only or remove diff. A miss or no region
    // gives null, which shows "nothing found".
    runEdit("pick.nothingFound", () -> pick.get()
        .flatMap(hit -> VoxelFlood.grow(space, kept.bits(), volume.getSampler(),
            VoxelFlood.Visibility.ofOpacity(visible, MIN_OPACITY), hit.grid(), SEPARATION,
            WorkingMemory.ofFreeHeap()))
        .map(r -> keep ? VoxelFlood.keepOnly(kept.bits(), r.region()) : VoxelFlood.remove(kept.bits(), r.region()))
        .orElse(null), () -> {});
  }

  /**
   * Runs a mask edit in the background; on the EDT applies its diff (when any) as one undoable
   * edit, then {@code done}. A null diff shows the {@code notFound} message.
   */
  private void runEdit(String notFound, Supplier<MaskDiff> edit, Runnable done) {
    // Set and cleared on the EDT, so the guards in the callers and the tool state see one
    // consistent flag.
    cutRunning = true;
    notifyTools();
    CompletableFuture.supplyAsync(edit, WORKER).whenComplete((diff, e) -> SwingUtilities.invokeLater(() -> {
      cutRunning = false;
      if (e != null) {
        LOGGER.warn("The 3D edit failed: {}", e.getMessage()); // NON-NLS
        // CompletableFuture hands the failure over wrapped, so the cause's message is shown when
        // there is one.
        showHint((e.getCause() == null ? e : e.getCause()).getMessage());
      } else if (diff == null) {
        showHint(Messages.getString(notFound));
      } else if (!diff.isEmpty()) {
        kept.apply(diff);
        history.push(EditHistory.cut(kept));
      }
      // done and the tool refresh run in every case, after a failure or a miss too.
      done.run();
      notifyTools();
    }));
  }

  public void undoEdit() {
    // Ignored while an edit runs, so the mask does not change while the worker reads it.
    if (!cutRunning) {
      history.undo();
    }
  }

  public void redoEdit() {
    if (!cutRunning) {
      history.redo();
    }
  }

  /** Shows the whole volume again: the cuts and the crop undone, as one edit. */
  public void restoreVolume() {
    if (cutRunning || kept == null) {
      return;
    }
    // Both the mask restore and the crop reset go into one group, so a single undo brings back the
    // cuts and the crop together.
    EditHistory.Group group = new EditHistory.Group();
    if (!kept.isFull()) {
      kept.restore();
      group.add(EditHistory.cut(kept));
    }
    EditHistory.CropState before = new EditHistory.CropState(cropEnabled, cropBox);
    EditHistory.CropState whole = new EditHistory.CropState(false, CropBox.FULL);
    if (!before.equals(whole)) {
      applyCropState(whole);
      group.add(EditHistory.crop(before, whole, this::applyCropState));
    }
    // Nothing is pushed when the whole volume was already shown.
    if (!group.isEmpty()) {
      history.push(group.build());
    }
  }

  public void clearCutHistory() {
    if (cutRunning) {
      return;
    }
    // Clears the undo history and the mask's own history, but leaves the current mask and crop as
    // they are.
    history.clear();
    if (kept != null) {
      kept.clearHistory();
    }
  }

  public boolean canAutoCropToBone() {
    // Offered only for HU volumes, and only while no crop or edit is running.
    return volTexture != null && volTexture.isHounsfield() && !autoCropRunning && !cutRunning;
  }

  /** Crops the box to the bone, as one undoable edit. */
  public void autoCropToBone() {
    if (!canAutoCropToBone()) {
      return;
    }
    autoCropRunning = true;
    notifyTools();
    // The cancel check always answers false, so the search runs to its end.
    Vector3d texelMm = texelMm(space.texture());
    VoxelSampler sampler = volTexture.getSampler();
    Vector3i texture = space.texture();
    CompletableFuture.supplyAsync(() -> BoneExtent.find(sampler, texture, texelMm,
            BoneExtent.DEFAULT_THRESHOLD_HU, BoneExtent.DEFAULT_MARGIN_MM, () -> false), WORKER)
        .whenComplete((box, e) -> SwingUtilities.invokeLater(() -> {
          autoCropRunning = false;
          // A failure and an empty result both show the same hint; a found box goes through
          // setCropBox as one finished gesture, so it becomes a single undoable edit.
          if (e == null && box.isPresent()) {
            setCropBox(true, box.get(), false);
          } else {
            showHint(Messages.getString("bone.notFound"));
          }
          notifyTools();
        }));
  }

  public boolean canIsolateBone() {
    // Also needs the estimated working bytes of the isolation plus the sampler to fit within the
    // free-heap limit.
    return volTexture != null && volTexture.isHounsfield() && !cutRunning
        && BoneIsolation.workingBytes(space) + volTexture.getSampler().workingBytes()
            <= WorkingMemory.ofFreeHeap().limit();
  }

  /** Keeps only the bone, in the background. */
  public void isolateBone() {
    if (!canIsolateBone()) {
      return;
    }
    // The millimetres per grid cell, not per texture texel as in autoCropToBone.
    Vector3d gridMm = texelMm(space.grid());
    VoxelSampler sampler = volTexture.getSampler();
    runEdit("bone.notFound", () -> BoneIsolation.find(space, sampler, gridMm, BoneExtent.DEFAULT_THRESHOLD_HU,
            () -> false, WorkingMemory.ofFreeHeap())
        .map(r -> VoxelFlood.keepOnly(kept.bits(), r.region())).orElse(null), () -> {});
  }

  /** Millimetres per cell of a lattice spanning the volume. */
  private Vector3d texelMm(Vector3i lattice) {
    // Extent along each axis divided by the cell count: 512 voxels at 0.5 mm over 256 cells gives
    // 1.0 mm per cell.
    Vector3i size = volTexture.getVolumeSize();
    Vector3d spacing = volTexture.getSpacing();
    return new Vector3d(size.x * spacing.x / lattice.x, size.y * spacing.y / lattice.y,
        size.z * spacing.z / lattice.z);
  }

  // ---- picking and measures -----------------------------------------------------------------

  /** Null when picking works, else why it does not. */
  public String pickUnavailableReason() {
    if (volTexture == null || space == null || transfer == null) {
      return Messages.getString("pick.noVolume");
    }
    // Visible from this value up: nothing shows when the volume never reaches it.
    double visibleFrom = transfer.visibleThreshold(MIN_OPACITY);
    // A NaN threshold is taken to mean that no value ever reaches 0.05 opacity; a threshold above
    // the volume's maximum means nothing shows, e.g. visible from 3000 when the maximum is 2000.
    if (Double.isNaN(visibleFrom) || visibleFrom > volTexture.getMaxValue()) {
      return Messages.getString("pick.nothingVisible");
    }
    return null;
  }

  /** The pick under {@code p} with the current camera, crop and look, to run off the EDT. */
  private Supplier<Optional<VolumePicker.Hit>> pickTask(Point p) {
    // Everything is captured on the EDT; only the returned supplier runs later. The mask is read
    // at pick time, so the picker skips what has been removed.
    KeptMask mask = kept;
    VolumePicker picker = new VolumePicker(space, volTexture.getSampler(), transfer, t -> !mask.isKeptAt(t));
    Matrix4d viewInverse = camera.getViewMatrix().invert();
    Matrix4d projectionInverse = camera.getProjectionMatrix().invert();
    // Converts the pixel to normalized device coordinates with y flipped: at width 800, x 600
    // becomes 0.5, and y 0 becomes 1.
    double x = 2.0 * p.x / Math.max(1, getWidth()) - 1;
    double y = 1 - 2.0 * p.y / Math.max(1, getHeight());
    Vector3d min = cropMin();
    Vector3d max = cropMax();
    return () -> picker.pick(viewInverse, projectionInverse, x, y, min, max);
  }

  /** Picks in the background; the callback runs on the EDT. */
  private void pickAsync(Point p, Consumer<Optional<VolumePicker.Hit>> callback) {
    if (pickUnavailableReason() != null) {
      // When picking is unavailable, the callback gets an empty result at once, on the calling
      // thread.
      callback.accept(Optional.empty());
      return;
    }
    // A failed pick reaches the callback as an empty result.
    CompletableFuture.supplyAsync(pickTask(p), WORKER)
        .whenComplete((hit, e) -> SwingUtilities.invokeLater(
            () -> callback.accept(e == null ? hit : Optional.empty())));
  }

  private void measured(Vector3d start, VolumePicker.Hit end) {
    // The start is kept in texture coordinates, so it is turned into volume coordinates to match
    // the hit's end before the spacing applies.
    Vector3d a = space.volumeOfTexCoord(start, new Vector3d());
    double mm = Annotations3d.lengthMm(a, end.volume(), volTexture.getSpacing());
    addAnnotation(Annotations3d.Kind.LENGTH, start, end.texCoord(), "%.1f mm".formatted(mm)); // NON-NLS
  }

  private void addAnnotation(Annotations3d.Kind kind, Vector3d a, Vector3d b, String label) {
    // Copies of the vectors, so a later change to the caller's vectors does not move the
    // annotation.
    annotations.add(new Annotations3d.Item(kind, new Vector3d(a), new Vector3d(b), label));
    repaint();
  }

  public void lengthPress(Point p) {
    lengthGesture.press(p);
  }

  public void lengthDrag(Point p) {
    if (lengthGesture.drag(p)) {
      repaint();
    }
  }

  public void lengthRelease(Point p, boolean click) {
    // click tells the gesture whether the release ended a click rather than a drag; arrowEnd
    // always passes false.
    lengthGesture.release(p, click);
  }

  public void arrowStart(Point p) {
    arrowGesture.press(p);
  }

  public void arrowDrag(Point p) {
    if (arrowGesture.drag(p)) {
      repaint();
    }
  }

  public void arrowEnd(Point p) {
    arrowGesture.release(p, false);
  }

  /** Cancels a half-done length or arrow; true when one was pending. */
  public boolean cancelPendingMeasure() {
    // The non-short-circuit | makes sure both gestures are cancelled even when the first one was
    // pending.
    boolean cancelled = lengthGesture.cancel() | arrowGesture.cancel();
    repaint();
    return cancelled;
  }

  public void clearAnnotations() {
    annotations.clear();
    lengthGesture.cancel();
    arrowGesture.cancel();
    repaint();
  }

  /** Shows a short message over the picture for a few seconds; null hides it. */
  private void showHint(String text) {
    hint = text;
    // Every call, including one that hides the hint, restarts the 3 s timer.
    hintTimer.restart();
    repaint();
  }

  /** Repaints and lets the toolbars refresh what they show of this view. */
  private void notifyTools() {
    repaint();
    // Lets the toolbars refresh what they show of this view, such as the undo state, the running
    // flags and the pick availability.
    eventManager.fireMouseToolChanged();
  }
}
