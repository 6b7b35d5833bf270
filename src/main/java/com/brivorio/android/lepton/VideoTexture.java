/*
 * Plays a video through a MediaPlayer into an OpenGL external texture and binds that texture for
 * drawing. The string overload of playVideoTexture finds the material by name and queues the
 * request in postponed when the model or material is missing; playPostponedVideoTextures replays
 * that queue. The material overload resolves a local path or server URL and constructs a
 * VideoTexture, which registers itself in the static playing table under its material ID. While
 * drawing, setVideoTexture or setVideoTextureBG latches the newest frame and binds it. pauseAll,
 * resumeAll and releaseAll act on every registered entry, and stopVideoTexture ends one.
 */
package com.brivorio.android.lepton;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VideoTexture implements  SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnErrorListener,
      MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

   private static String TAG = "Lepton";

   private MediaPlayer player;

   public LeptonMaterial videoMat;

   /**
    * Texture-coordinate transform reported by the SurfaceTexture for the latched frame; it is
    * handed to the shader as a 4x4 uniform.
    */
   private float[] STMatrix = new float[16];

   private int[] surfaceTextureID;
   private SurfaceTexture surfaceTexture;
   private Surface surface;
   private boolean updateSurface;

   private String video;

   private String origVideo;

   private boolean loop;

   private boolean folderAdded = false;

   /**
    * Maps a material ID to its current VideoTexture, so a material has at most one registered
    * player; the static methods iterate it.
    */
   private static Hashtable<String, VideoTexture> playing = new Hashtable<String, VideoTexture>();

   public int videoWidth, videoHeight;

   /**
    * Prepares synchronously with prepare(), so width and height are known right after start(). The
    * GLES20 calls need a current GL context on the calling thread. On any exception the entry is
    * removed from playing, the player is released and player is set to null; callers detect
    * failure through that null.
    */
   public VideoTexture(String matID, String video, boolean loop) {

      this.video = video;
      this.videoMatID = matID;
      this.loop = loop;

      player = new MediaPlayer();

      try {
         LeptonRenderer.checkGLError("Create new VideoTexture");
         // The entry is added before the data source is set; a later step that throws removes it
         // again.
         playing.put(matID, this);
         player.setDataSource(video);
         Log.d(TAG, "VideoTexture " + video + " data source set");
         player.setLooping(this.loop);
         player.prepare();
         Log.d(TAG, "VideoTexture " + video + " prepared");

         surfaceTextureID = new int[1];
         GLES20.glGenTextures(1, surfaceTextureID, 0);
         surfaceTexture = new SurfaceTexture(surfaceTextureID[0]);
         surfaceTexture.setOnFrameAvailableListener(this);

         // The Surface is kept in a field so release() can free it along with the SurfaceTexture.
         player.setSurface(surface = new Surface(surfaceTexture));
         player.setOnErrorListener(this);
         player.setOnPreparedListener(this);
         Log.d(TAG, "VideoTexture SurfaceTexture created");
         player.setOnCompletionListener(this);
         player.start();
         String eventStr = "videoStarted(" + this.videoMatID + ")";
         UI.fireEvent(eventStr);
         Log.w(TAG, eventStr);

         // Read only after prepare(), when the player knows the stream's dimensions.
         videoWidth = player.getVideoWidth();
         videoHeight = player.getVideoHeight();

         Log.d(TAG, "VideoTexture " + video + " started " + player.getVideoWidth() + "x" + player.getVideoHeight());

         LeptonRenderer.checkGLError("new Videotexture created");

      } catch (Exception e) { 
         Log.d(TAG, "VideoTexture exception " + e.getLocalizedMessage());
         e.printStackTrace();
         playing.remove(matID);
         player.release();
         player = null;
      }
   }

   /**
    * Texture target that SurfaceTexture-backed textures must be bound to instead of GL_TEXTURE_2D.
    */
   private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
   private static int GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES = 0x8D68;

   /**
    * Field initializers run before the constructor body, so the ID assigned in the constructor is
    * not overwritten by this default.
    */
   private String videoMatID = "";

   @Override
   public void onFrameAvailable(SurfaceTexture surfTex) {
      // The drawing methods do not read this flag; they latch whenever the player is playing.
      updateSurface = true;
   }

   @Override
   public void onCompletion(MediaPlayer mp) {
      String eventStr = "videoEnded(" + videoMatID + ")";
      UI.fireEvent(eventStr);
      Log.w(TAG, eventStr);
   }

   @Override
   public void onPrepared(MediaPlayer mp) {
      Log.w(TAG, "VideoTexture onPrepared");
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      Log.e(TAG, "VideoTexture MediaPlayer Error Code: " +
                         "what=" + what + " extra=0x" + Integer.toHexString(extra));
      // Returning true marks the error as handled, so MediaPlayer does not follow it with a call
      // to onCompletion.
      return true;
   }

   public static void pauseAll() {
 
      Enumeration<String> em = playing.keys();
      while (em.hasMoreElements()) {
         String key = em.nextElement();
         VideoTexture it = playing.get(key);
         it.player.pause();
      }
   }

   public static void resumeAll() {
      
      Enumeration<String> em = playing.keys();
      while (em.hasMoreElements()) {
         String key = em.nextElement();
         VideoTexture it = playing.get(key);
         it.player.start();
      }
   }

   /**
    * Releases every registered player and empties the table; unlike stopVideoTexture, it leaves
    * the materials' videoTexture references set.
    */
   public static void releaseAll() {

      Enumeration<String> em = playing.keys();
      while (em.hasMoreElements()) {
         String key = em.nextElement();
         VideoTexture it = playing.get(key);
         it.release();
      }
      playing.clear();
   }

   /**
    * Arguments of a request whose material could not be found yet, kept until
    * playPostponedVideoTextures replays them.
    */
   private static class PostponedVideoTexture {
      public String matID;
      public String video;
      public boolean loop;

      PostponedVideoTexture(String matID, String video, boolean loop) {
         this.matID = matID;
         this.video = video;
         this.loop = loop;
      }
   }

   private static Vector<VideoTexture.PostponedVideoTexture> postponed = new Vector<VideoTexture.PostponedVideoTexture>();

   /**
    * Any video already registered for matID is stopped first. When Lepton.MODEL is null, mat stays
    * null and the request is treated like a missing material. The postponed flag marks a replayed
    * request: such a request is dropped, not queued again.
    */
   public static void playVideoTexture(String matID, String video, boolean loop, boolean postponed) {

      Log.e(TAG, "VideoTexture playVideoTexture " + video + " on " + matID + (loop ? " loop" : " "));

      VideoTexture vt = playing.get(matID);
      if (vt != null) {
         Log.w(TAG, "VideoTexture stopped for material " + matID);
         vt.stopVideoTexture();
      } else {
         Log.w(TAG, "VideoTexture Existing VideoTexture for material " + matID + " not found");
      }

      LeptonMaterial mat =  null;
      if (Lepton.MODEL != null) {
         mat = Lepton.MODEL.materialsByName.get(matID);
         if (mat == null) {
            Log.w(TAG, "VideoTexture Existing material " + matID + " not found");
         }
      }

      if (mat == null) {
         if (!postponed) {
            VideoTexture.postponed.add(new VideoTexture.PostponedVideoTexture(matID, video, loop));
            Log.e(TAG, "VideoTexture Invalid material " + matID + " in playVideoTexture. VideoTexture postponed");
         } else {
            Log.e(TAG, "VideoTexture Error: Invalid material " + matID + " in playVideoTexture.");
         }
         return;
      }

      playVideoTexture(mat, video, loop, postponed);
   }

   /**
    * origVideo keeps the path as given, before the folder prefix is added.
    */
   public static void playVideoTexture(LeptonMaterial videoMat, String video, boolean loop, boolean postponed) {

      Log.e(TAG, "VideoTexture playVideoTexture " + video + " on " + videoMat.matID + (loop ? " loop" : " "));

      String origVideo = video;

      String FOLDER = UI.webView.getFolder();

      // The folder prefix is added unless the material is the background video material,
      // INSTART_MODE is on, the folder is empty, or the path already starts with it; for example
      // folder "f" and "a.mp4" give "f" + separator + "a.mp4" before sanitizing.
      if (!videoMat.matID.equals(ImageBG.VIDEO_BG_MAT) && !Lepton.INSTART_MODE &&
          !FOLDER.equals("") && !video.startsWith(FOLDER)) {

         video = FOLDER + File.separator + video;
         video = ContentManagerQS.sanitize(video);
      }

      if (!ContentManagerQS.fileExists(video)) {
         Log.e(TAG, "Video file not found " + video + " in playVideoTexture");
         return;
      }

      LeptonTexture lt = videoMat.texture;
      if (lt == null) {
         lt = new LeptonTexture(null);
         videoMat.texture = lt;
      }

      // Local files are read from under APP_DIR.
      String path = ContentManagerQS.APP_DIR + File.separator + video;

      // incomplete local files are streamed from the server instead
      if (Lepton.INSTART_MODE && !ContentManagerQS.fileExistsAndComplete(video)) {
         path = ContentManagerQS.BASE_URL +"/" + video;
         Log.d(TAG, "VideoTexture get video from URL " + path);
      }

      // The constructor registers itself in playing. If it failed, player is null and the texture
      // reference is cleared again below.
      lt.videoTexture = new VideoTexture(videoMat.matID, path, loop);

      lt.videoTexture.origVideo = origVideo;
      lt.videoTexture.videoMat = videoMat;
      if (lt.videoTexture.player == null) {
         lt.videoTexture = null;
         Log.d(TAG, "VideoTexture MediaPlayer has not been properly initialized");
      }
   }

   /**
    * Each replay passes postponed=true, so none adds to the vector during the loop and its size
    * stays fixed; still-missing materials are dropped, and the queue is cleared afterwards.
    */
   public static void playPostponedVideoTextures() {

      for (int i = 0; i < postponed.size(); i++) {
         VideoTexture.PostponedVideoTexture pvt = postponed.elementAt(i);
         playVideoTexture(pvt.matID, pvt.video, pvt.loop, true);
      }
      postponed.clear();
   }

   public void setVideoTexture() {

      setVideoTexture(false);
   }

   /**
    * geometryShader selects which uniform receives the ST matrix.
    */
   public void setVideoTexture(boolean geometryShader) {

      if (player == null) {
         return;
      }

      LeptonRenderer.checkGLError("setVideoTexture 0");

      // Latching only in stereo pass 0 gives both eyes the same frame and matrix. While the player
      // is paused, the last latched frame stays bound.
      if (VR.stereoPass == 0 && player.isPlaying()) {
         surfaceTexture.updateTexImage();
         updateSurface = false;
         surfaceTexture.getTransformMatrix(STMatrix);
      }

      if (videoMat.composite != LeptonMaterial.Composite.GREEN) {
         // uniform slots: video stream flag, stream channel, texture size, lighting off
         Uniforms.setUniform1i(17, 1);
         Uniforms.setUniform1i(18, 5);
         Uniforms.setUniform1f(12, 0);
         Uniforms.setUniform1f(13, 0);
         Uniforms.setUniform1i(3, 1);
      }
      if (geometryShader) {
         Uniforms.setUniformMatrix4x4(Uniforms.STMatrixGS, STMatrix);
      } else {
         Uniforms.setUniformMatrix4x4(19, STMatrix);
      }
      // Unit 5 matches the value 5 written to uniform 18 above.
      GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
      GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, surfaceTextureID[0]);
      LeptonRenderer.checkGLError("setVideoTexture 1");
      // External textures allow only clamp-to-edge wrapping, with linear or nearest filtering.
      GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR);
      LeptonRenderer.checkGLError("setVideoTexture 2");
   }

   /**
    * Latches frames the same way as setVideoTexture, but binds to unit 12 and sets no uniforms.
    */
   public void setVideoTextureBG() {

      if (player == null) {
         return;
      }
      LeptonRenderer.checkGLError("setVideoTexture 0");
      if (VR.stereoPass == 0 && player.isPlaying()) {
         surfaceTexture.updateTexImage();
         updateSurface = false;
         surfaceTexture.getTransformMatrix(STMatrix);
      }

      GLES20.glActiveTexture(GLES20.GL_TEXTURE12);
      GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, surfaceTextureID[0]);
      LeptonRenderer.checkGLError("setVideoTexture 1");
      GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
                                                                      GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR);
      LeptonRenderer.checkGLError("setVideoTexture 2");
   }

   /**
    * The volume arrives as a string: "0.5", for example, becomes 0.5 for both channels, and an
    * unparsable value is reported and ignored.
    */
   public static void setVideoVolume(String matID, String volume) {

      LeptonMaterial mat = Lepton.MODEL.materialsByName.get(matID);

      if (mat == null) {
         UI.printError("Invalid material " + matID + " in setVideoVolume");
         return;
      }

      if (mat.texture == null || mat.texture.videoTexture == null) {
         UI.printError("Material " + matID + " in setVideoVolume() doesn't have video texture");
         return;
      }
      VideoTexture vt= mat.texture.videoTexture;

      float value;
      try {
         value = Float.parseFloat(volume);
      } catch (Exception e) {
         UI.printError("Invalid volume in in setVideoVolume() of material " + mat.matID);
         return;
      }

      if (vt.player == null) {
         UI.printError("MediaPlayer is not yet created in setVideoVolume() of material " + mat.matID);
      } else {
         vt.setVolume(value);
      }
   }

   public void setVolume(float volume) {
      player.setVolume(volume, volume);

   }

   /**
    * State "true" pauses the player; any other string resumes it through start().
    */
   public static void pauseVideoTexture(String matID, String state) {

      Log.d(TAG, "VideoTexture pauseVideoTexture " + matID + " " + state);

      LeptonMaterial mat = Lepton.MODEL.materialsByName.get(matID);

      if (mat == null) {
         UI.printError("Invalid material " + matID + " in pauseVideoTexture");
         return;
      }

      if (mat.texture == null || mat.texture.videoTexture == null) {
         UI.printError("Material " + matID + " in pauseVideoTexture() doesn't have video texture");
         return;
      }
      mat.texture.videoTexture.pauseVideoTexture(state.equals("true"));
   }

   private void pauseVideoTexture(boolean pause) {

      if (pause) {
         player.pause();
      } else {
         player.start();
      }
   }

   /**
    * Order matters: the player and GL objects are freed, the material stops pointing at this
    * object, and then the table entry is removed. videoMat must already be set.
    */
   public void stopVideoTexture() {

      Log.e(TAG, "VideoTexture ***** Stop video texture " + videoMatID);

      release();
      videoMat.texture.videoTexture = null;

      playing.remove(videoMatID);
   }

   /**
    * stop() and release() are each wrapped on their own, so an IllegalStateException in one does
    * not skip the rest of the cleanup.
    */
   public void release() {

      try {
         player.stop();
      } catch (IllegalStateException e) {
      }
      
      try {
         player.release();
      } catch (IllegalStateException e) {
      }

      if (surface != null) {
         surface.release();
      }
      if (surfaceTexture != null) {
         surfaceTexture.release();
      }
      surfaceTexture =  null;

      GLES20.glDeleteTextures(1, surfaceTextureID, 0);
      // -1 marks the texture name as deleted.
      surfaceTextureID[0] = -1;
   }

}
