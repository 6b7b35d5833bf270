/*
 * Keeps a 2D pan-and-zoom transform and premultiplies it onto a matrix each time applyTransform is
 * called. setViewBox parses a box (x, y, width, height as screen fractions, then a duration) into
 * a target scale and an offset in the -1..1 range. The change is applied at once or animated,
 * either linearly or by exponential decay, depending on INTERPOLATE_VIEWBOX. Every transform
 * change adds 3 to a shared counter that hasBeenChanged() counts down, so it reports true for the
 * next three polls.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class ViewBox {

   private static String TAG = "Lepton";

   public static ViewBox VIEWBOX;

   /**
    * Pending change count: setTransform adds 3 per change, and each hasBeenChanged() poll removes
    * 1.
    */
   private static int hasBeenChanged = 0;

   private float[] transform, tempMatr1;

   private float targetScale = 1, targetDX = 0, targetDY = 0;

   private float currentScale = 1, currentDX = 0, currentDY = 0;

   private float startScale = 1, startDX = 0, startDY = 0;

   private float time = 0;

   private double startTime = 0;

   private double lastTime = 0;

   public static boolean INTERPOLATE_VIEWBOX;

   public static float INTERPOLATE_VIEWBOX_BASE = 0.05f;

   public ViewBox() {

      transform = new float[16];
      tempMatr1 = new float[16];
      MatrUtil.loadIdentity(transform);
   }

   public static boolean hasBeenChanged() {

      if (VIEWBOX == null) {
         return false;
      }

      boolean res = hasBeenChanged > 0;

      if (hasBeenChanged > 0) {
         hasBeenChanged--;
      }
      return res;
   }

   /**
    * args[1..4] are x, y, width and height; args[5] is the duration. "undefined" means jump at
    * once, and "exp" gives a tiny positive duration that only starts the animation.
    */
   public static void setViewBox(String args[]) {

      Log.w(TAG, "***** setViewBox " + args[1] + " " + args[2] + " " + args[3] + " " + args[4] + " " + args[5] + " ");

      if (VIEWBOX == null) {
         VIEWBOX = new ViewBox();
      }

      float x = Float.parseFloat(args[1]);
      float y = Float.parseFloat(args[2]);
      float w = Float.parseFloat(args[3]);
      float h = Float.parseFloat(args[4]);

      float time = 0;

      if (args[5].equals("exp")) {
         time = 1e-3f;
      } else if (!args[5].equals("undefined")) {
         time = Float.parseFloat(args[5]);
      }
      VIEWBOX.set(x, y, w, h, time);
   }

   /**
    * Example on a square framebuffer: x=y=0.25, w=h=0.5 gives ratio 1; y flips to 1-0.25-0.5=0.25,
    * the scale becomes 0.5, and both offsets are (0.25+0.25)*2-1=0.
    */
   private void set(float x, float y, float w, float h, float time) {

      float screenRatio = LeptonRenderer.framebufferWidth / LeptonRenderer.framebufferHeight;
      float ratio = LeptonRenderer.framebufferWidth * w / (LeptonRenderer.framebufferHeight * h);

      // flip y so the box is measured from the bottom edge
      y = 1 - y - h;
      // The scale comes from the box side that limits the fit, with its aspect ratio corrected by
      // ratio.
      if (screenRatio >= 1) {
         if (ratio > 1) {
            targetScale = h;
         } else {
            targetScale = h * ratio;
         }
         targetDX = ((x + w / 2) * 2 - 1); 
         targetDY = ((y + h / 2) * 2 - 1); 
      } else {
         if (ratio > 1) {
            targetScale = w / ratio;
         } else {
            targetScale = w;
         }
         targetDX = ((x + w / 2) * 2 - 1);
         targetDY = ((y + h / 2) * 2 - 1);
      }

      // A positive duration records the current values as the start, and a nonzero startTime makes
      // applyTransform animate; a zero duration jumps straight to the target.
      if (time > 0) {
         this.time = time;
         startTime = lastTime = Lepton.getTime();
         startDX = currentDX;
         startDY = currentDY;
         startScale = currentScale;
      } else {
         setTransform(targetScale, targetDX, targetDY);
      }

      UI.setSceneStable(false);
   }

   private void setTransform(float scale, float dx, float dy) {

      currentScale = scale;
      currentDX = dx;
      currentDY = dy;

      // Only the x and y scale entries and the x and y translation entries are written; the rest
      // of the identity matrix stays as loaded.
      transform[0] = scale;
      transform[5] = scale;
      transform[12] = dx;
      transform[13] = dy;
      hasBeenChanged += 3;
   }

   public void applyTransform(float[] mat) {

      if (startTime > 0) {
         animate();
      }
      // The product transform times mat is built in tempMatr1 and then copied back into mat.
      MatrUtil.multiply(tempMatr1, transform, mat);
      System.arraycopy(tempMatr1, 0, mat, 0, 16);
   }

   private void animate() {

      if (INTERPOLATE_VIEWBOX) {
         animateDecay();
      } else {
         animateLinear();
      }
   }

   private void animateDecay() {

      double currentTime = Lepton.getTime();
      double dt = currentTime - lastTime;
      // alpha is the share of the remaining gap kept: with base 0.05 and dt 1 it is 0.05, so 95%
      // of the gap closes, and with dt 0.5 it is about 0.224.
      double alpha = Math.pow(INTERPOLATE_VIEWBOX_BASE, dt);
      lastTime = currentTime;
      double s = alpha * currentScale + (1 - alpha) * targetScale;
      double dx = alpha * currentDX + (1 - alpha) * targetDX;
      double dy = alpha * currentDY + (1 - alpha) * targetDY;

      Log.w(TAG, "animate alpha=" + alpha + " dx=" + dx + " dy=" + dy + " s=" + s + " dt=" + dt + " this.currentDX=" + this.currentDX +
                                                                                                " this.currentDY=" + this.currentDY);

      // Once the offsets and the scale are all within 1e-3, the transform snaps to the exact
      // target.
      if (Math.abs(targetDX - currentDX) < 1e-3 &&  Math.abs(targetDY - currentDY) < 1e-3 && Math.abs(targetScale - currentScale) < 1e-3) {
         startTime = 0;

         setTransform(targetScale, targetDX, targetDY);
      } else {
         setTransform((float) s, (float)dx, (float)dy);
      }    
   }

   private void animateLinear() {
      
      double time = Lepton.getTime();

      // x is the fraction of the duration elapsed; at x=0.5 each value is the average of start and
      // target. Past 1 the transform snaps to the target and hotspot detection is requested.
      double x = (time - startTime) / this.time;

      if (x > 1) {
         startTime = 0;
         setTransform(targetScale, targetDX, targetDY);
         LeptonRenderer.DETECT_HOTSPOTS_ON_FRAME = 2;
      } else {
         double alpha = 1 - x;
         setTransform((float) (alpha * startScale + x * targetScale), (float) (alpha * startDX + x * targetDX),
                                                               (float) (alpha * startDY + x * targetDY));
      }
   }
}
