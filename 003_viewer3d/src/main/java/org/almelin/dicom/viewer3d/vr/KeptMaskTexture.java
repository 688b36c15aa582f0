package org.almelin.dicom.viewer3d.vr;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.util.GLPixelStorageModes;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The kept subvolume as a one-byte-per-voxel {@code GL_R8} 3D texture bound to {@link #UNIT}. When there is no mask, a
 * 1x1x1 placeholder texture is bound instead. Slices that changed are re-uploaded incrementally; a new mask triggers a
 * full (re)allocation.
 */
public final class KeptMaskTexture {

  private static final Logger LOGGER = LoggerFactory.getLogger(KeptMaskTexture.class);

  /** Texture unit the kept-mask texture is bound to. */
  public static final int UNIT = 7;

  /**
   * Upper bound, in bytes, of the staging buffer sent in one glTexSubImage3D call.
   */
  private static final int MAX_UPLOAD_BLOCK_BYTES = 16 * 1024 * 1024;

  private int textureId;
  private int placeholderId;
  private KeptMask uploaded;
  private int uploadedGeneration = -1;

  /**
   * Makes the kept-mask texture (or the placeholder when there is no mask) active on {@link #UNIT}, uploading what
   * changed. Restores the active unit to 0.
   *
   * @return {@code true} if the kept-mask texture is bound, {@code false} if the placeholder is bound
   */
  public boolean bind(GL2ES2 gl, KeptMask mask) {
    if (mask == null) {
      bindPlaceholder(gl);
      return false;
    }
    // The mask is compared by identity. Any other KeptMask instance, even one with the same
    // content and size, gets a fresh texture and a full upload.
    if (textureId <= 0 || uploaded != mask) {
      allocate(gl, mask);
    } else if (mask.generation() != uploadedGeneration && mask.isDirty()) {
      upload(gl, mask, mask.dirtyMin(), mask.dirtyMax());
    }
    gl.glActiveTexture(GL2ES2.GL_TEXTURE0 + UNIT);
    gl.glBindTexture(GL2ES2.GL_TEXTURE_3D, textureId);
    // Unit 0 is left active for the rest of the rendering code.
    gl.glActiveTexture(GL2ES2.GL_TEXTURE0);
    return true;
  }

  private void allocate(GL2ES2 gl, KeptMask mask) {
    if (textureId > 0) {
      gl.glDeleteTextures(1, new int[] {textureId}, 0);
    }
    int[] ids = new int[1];
    gl.glGenTextures(1, ids, 0);
    textureId = ids[0];

    VoxelBits bits = mask.bits();
    gl.glActiveTexture(GL2ES2.GL_TEXTURE0 + UNIT);
    gl.glBindTexture(GL2ES2.GL_TEXTURE_3D, textureId);
    gl.glTexParameteri(GL2ES2.GL_TEXTURE_3D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
    gl.glTexParameteri(GL2ES2.GL_TEXTURE_3D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
    gl.glTexParameteri(GL2ES2.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
    gl.glTexParameteri(GL2ES2.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
    gl.glTexParameteri(GL2ES2.GL_TEXTURE_3D, GL2ES2.GL_TEXTURE_WRAP_R, GL.GL_CLAMP_TO_EDGE);
    gl.glTexImage3D(GL2ES2.GL_TEXTURE_3D, 0, GL2ES2.GL_R8, bits.sizeX(), bits.sizeY(), bits.sizeZ(), 0,
        GL2ES2.GL_RED, GL.GL_UNSIGNED_BYTE, null);
    // An allocation error is only logged. The id is kept and the full upload still follows.
    int error = gl.glGetError();
    if (error != GL.GL_NO_ERROR) {
      LOGGER.error("Cannot allocate the kept mask texture: GL error 0x{}", Integer.toHexString(error));
    }
    gl.glActiveTexture(GL2ES2.GL_TEXTURE0);

    uploaded = mask;
    upload(gl, mask, 0, bits.sizeZ() - 1);
  }

  private void upload(GL2ES2 gl, KeptMask mask, int zMin, int zMax) {
    VoxelBits bits = mask.bits();
    int sliceBytes = bits.sliceBits();
    // At least one slice goes in each block even when one slice exceeds the cap, and a block never
    // holds more slices than the volume. Example: a 512x512 slice is 262144 bytes, so 16 MiB gives
    // 64 slices per block.
    int slicesPerBlock = Math.max(1, Math.min(bits.sizeZ(), MAX_UPLOAD_BLOCK_BYTES / sliceBytes));
    ByteBuffer buffer = Buffers.newDirectByteBuffer(slicesPerBlock * sliceBytes);

    long start = System.nanoTime();
    gl.glActiveTexture(GL2ES2.GL_TEXTURE0 + UNIT);
    gl.glBindTexture(GL2ES2.GL_TEXTURE_3D, textureId);
    GLPixelStorageModes storageModes = new GLPixelStorageModes();
    // Rows are sizeX bytes and need not be a multiple of the default 4-byte unpack alignment. The
    // previous mode is restored after the loop.
    storageModes.setUnpackAlignment(gl, 1);
    for (int z = zMin; z <= zMax; z += slicesPerBlock) {
      // The last block may be shorter. Slices 0 to 99 at 64 per block are sent as 64 slices, then
      // 36.
      int depth = Math.min(slicesPerBlock, zMax - z + 1);
      buffer.clear();
      for (int i = 0; i < depth; i++) {
        bits.exportSlice(z + i, buffer);
      }
      buffer.flip();
      gl.glTexSubImage3D(GL2ES2.GL_TEXTURE_3D, 0, 0, 0, z, bits.sizeX(), bits.sizeY(), depth, GL2ES2.GL_RED,
          GL.GL_UNSIGNED_BYTE, buffer);
    }
    storageModes.restore(gl);
    gl.glActiveTexture(GL2ES2.GL_TEXTURE0);
    // The generation is recorded after the upload loop, so the next bind skips it.
    uploadedGeneration = mask.generation();
    mask.clearDirty();
    LOGGER.debug("Uploaded kept mask slices {} to {} in {} ms", zMin, zMax,
        (System.nanoTime() - start) / 1_000_000L);
  }

  private void bindPlaceholder(GL2ES2 gl) {
    gl.glActiveTexture(GL2ES2.GL_TEXTURE0 + UNIT);
    if (placeholderId <= 0) {
      int[] ids = new int[1];
      gl.glGenTextures(1, ids, 0);
      placeholderId = ids[0];
      gl.glBindTexture(GL2ES2.GL_TEXTURE_3D, placeholderId);
      gl.glTexParameteri(GL2ES2.GL_TEXTURE_3D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
      gl.glTexParameteri(GL2ES2.GL_TEXTURE_3D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
      // The single texel is 0xFF and is sampled as 1.0. Only the first byte is read for a 1x1x1
      // red texture.
      ByteBuffer one = Buffers.newDirectByteBuffer(new byte[] {(byte) 0xFF, 0, 0, 0});
      gl.glTexImage3D(GL2ES2.GL_TEXTURE_3D, 0, GL2ES2.GL_R8, 1, 1, 1, 0, GL2ES2.GL_RED, GL.GL_UNSIGNED_BYTE, one);
    } else {
      gl.glBindTexture(GL2ES2.GL_TEXTURE_3D, placeholderId);
    }
    gl.glActiveTexture(GL2ES2.GL_TEXTURE0);
  }

  /** Drops the reference to the current mask, forcing a full upload of the next one. */
  public void invalidate() {
    // The texture id is kept. The next bind sees a different mask and reallocates the texture.
    uploaded = null;
    uploadedGeneration = -1;
  }

  public void destroy(GL2ES2 gl) {
    if (textureId > 0) {
      gl.glDeleteTextures(1, new int[] {textureId}, 0);
      textureId = 0;
    }
    if (placeholderId > 0) {
      gl.glDeleteTextures(1, new int[] {placeholderId}, 0);
      placeholderId = 0;
    }
    uploaded = null;
    uploadedGeneration = -1;
  }
}
