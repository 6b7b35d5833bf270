/*
 * Draws a full-screen textured quad behind the 3D scene, using either a still image from the
 * model's texture table or a video texture, and can cross-fade between backgrounds over a given
 * time. Static entry points create one shared instance in Lepton.imageBG and forward to instance
 * methods, which set the primary texture, the secondary (incoming or outgoing) texture and the
 * fade timing. renderImageBG, called per frame, advances the fade and the UV-window animation,
 * draws the primary opaque and then the secondary blended, and restores depth, culling and the
 * main shader. While a background is shown, Lepton.REFLECTION_ENABLED is forced off; its earlier
 * value is saved once in static fields and restored on removal or hide.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

public class ImageBG
{
    static private String TAG = "Lepton";


    /**
     * Value of Lepton.REFLECTION_ENABLED captured before a background first turned reflections
     * off; it is written back when the background is removed or hide runs.
     */
    private static boolean reflectionEnabled;
    /**
     * Guards the capture above, so only the first background after start or after hide records the
     * flag, not the forced-off value.
     */
    private static boolean reflectionEnabledSet = false;

    /**
     * The primary texture is drawn opaque; the secondary is drawn over it with the fade alpha and
     * is non-null only during a fade.
     */
    private LeptonTexture primaryTexture = null;
    private LeptonTexture secondaryTexture = null;

    /**
     * Lepton.getTime() at fade start; zero means no fade, because animating and renderImageBG both
     * require it to be above zero.
     */
    private double startAnimationTime = 0;
    private float primaryAlpha = 1;
    private double animationDuration = 0;

    private boolean animationInProgress = false;
    /**
     * -1 until renderImageBG creates the vertex buffer on its first draw; the same buffer is
     * reused on later frames.
     */
    private int [] vboID = new int [] { -1 };
    private boolean loaded = false;
    private boolean hasUV = false;

    /**
     * Current UV window as offset (u, v) and scale (w, h) for texture coordinates;
     * updateVideoTexture also overwrites these with its letterbox values.
     */
    private float u = 0, v = 0, w = 1, h = 1;
    /**
     * The start and desired values are the two endpoints that renderImageBG interpolates between
     * during a timed UV change.
     */
    private float startU = 0, startV = 0, startW = 1, startH = 1;
    private float desiredU = 0, desiredV = 0, desiredW = 1, desiredH = 1;
    private double startAnimationUVTime = 0;
    private double animationUVDuration = 0;

    private boolean fadingOut;

    /**
     * 4x4 matrix uploaded as matrix uniform 1 on every draw; it is rebuilt from the UV window or
     * the video letterbox.
     */
    private float[] uvTransform = new float [16];


    /**
     * Two material names; videoBGMatIndex alternates between them, so consecutive video
     * backgrounds load into different materials.
     */
    public static String [] VIDEO_BG_MAT = new String [] {"$$$videoBGmat0", "$$$videoBGmat1"};
    private int videoBGMatIndex = 0;

    /**
     * True when the last URL given ends in a video suffix; the fade code sets it back to false
     * when it stops the primary video.
     */
    private boolean videoBG;
    private LeptonMaterial [] videoBGmat;


    // 6 vertex positions (x, y, z) followed by 6 texture coordinates (u, v)
    private float [] fullScreenQuad = new float [] {
            -1,-1, 1,
            -1, 1, 1,
             1, 1, 1,

            -1,-1, 1,
             1, 1, 1,
             1,-1, 1,

            0, 1,
            0, 0,
            1, 0,

            0, 1,
            1, 0,
            1, 1
    };



    /** Creates a new instance of ImageBG */
    public ImageBG()
    {
        Log.w(TAG, "ImageBG created");
    }

    /**
     * time is either the text "undefined" or a number in Lepton.getTime() units; any other text
     * makes Float.parseFloat throw. Nothing happens until Lepton.MODEL exists.
     */
    public static void setImageBG(String url, String time)
    {
        if (Lepton.MODEL == null)
        {
            Log.e(TAG, "Call lepton.setImageBG() only after 3D model is loaded");
            return;
        }

        if (Lepton.imageBG == null)
            Lepton.imageBG = new ImageBG();

        Log.w(TAG, "setImageBG " + url + " time=" + time);
        Lepton.imageBG.setImageBGprim(url, time);
    }

    /**
     * The suffix check ignores case, so "Clip.MP4" counts as video and "clip.mov" does not.
     */
    private static boolean isVideoFile(String file) {
        return file.toLowerCase().endsWith(".mp4") || file.toLowerCase().endsWith(".webm");
    }

    /**
     * args[1..4] hold u, v, w, h and args[5] holds the duration; args[0] is not read. The model
     * check is skipped when args[1] ends in a video suffix.
     */
    public static void setImageBGUV(String [] args)
    {
        if (Lepton.MODEL == null && !isVideoFile(args[1]))
        {
            Log.e(TAG, "Call lepton.setImageBG() only after 3D model is loaded");
            return;
        }

        if (Lepton.imageBG == null)
        {
            Lepton.imageBG = new ImageBG();
        }

        Lepton.imageBG.setImageBGUVprim(args);
    }

    private void setImageBGprim(String url, String time)
    {
        Log.w(TAG, "ImageBG.setImageBG called " + url);

        // The duration stays 0 for "undefined"; a positive value selects a timed cross-fade and
        // zero or less an immediate switch.
        float tm = 0;

        if (!time.equals("undefined"))
            tm = Float.parseFloat(time);

        animationDuration = tm;

        if (tm > 0)
        {
            startAnimationTime = Lepton.getTime();

            if (url.equals("undefined")) // fading to empty texture
            {
                fadingOut = true;
            }
            else
                fadingOut = false;

            // The current image is kept as secondary so a fade-out can draw it with falling alpha;
            // for a real URL it is replaced again further down.
            secondaryTexture = primaryTexture;
        }
        else
        {
            secondaryTexture = null;
            fadingOut = false;
        }

        // "undefined" as URL removes the background, either at once (no time) or after a fade-out
        // that renderImageBG finishes.
        if (url.equals("undefined"))
        {
            loaded = false;
            fadingOut = (tm > 0) ? true : false;

            // Immediate removal restores the reflection flag and detaches the shared instance, so
            // the next setImageBG call builds a fresh one.
            if (!fadingOut)
            {
                Lepton.REFLECTION_ENABLED = reflectionEnabled;
                Lepton.imageBG = null;
            }

            if (!fadingOut && primaryTexture != null && primaryTexture.videoTexture != null)
            {
                videoBG = false;
                primaryTexture.videoTexture.stopVideoTexture();
            }

            // In a fade-out the old texture survives only as secondary.
            primaryTexture = null;
            return;
        }

        videoBG = isVideoFile(url);

        loaded = true;

        // Saves the reflection flag before forcing it off, so the forced value is never recorded
        // as the one to restore.
        if (!reflectionEnabledSet)
        {
            reflectionEnabled = Lepton.REFLECTION_ENABLED;
            reflectionEnabledSet = true;
        }

        Lepton.REFLECTION_ENABLED = false;

        LeptonTexture tex = null;

        // By this point loaded and the forced-off reflection flag are already set, even though the
        // call returns here without a texture.
        if (Lepton.MODEL == null)
        {
            Log.e(TAG, "Call lepton.setImageBG() only after 3D model is loaded");
            return;
        }

        // Video path: the material index flips 0, 1, 0, … on each video call, and the material's
        // texture becomes the new background.
        if (videoBG) {

            if (videoBGmat == null)
                videoBGmat = new LeptonMaterial[2];

            if (videoBGmat[videoBGMatIndex] == null)
            {
                videoBGmat[videoBGMatIndex] = new LeptonMaterial (VIDEO_BG_MAT[videoBGMatIndex]);
            }

            VideoTexture.playVideoTexture(videoBGmat[videoBGMatIndex], url, true, false);

            tex = videoBGmat[videoBGMatIndex].texture;

            videoBGMatIndex = (videoBGMatIndex + 1) % 2;
        }
        else
        {
            // Image path: textures are cached in the model's map by URL, so each URL is loaded and
            // decoded only once and reused later.
            tex = Lepton.MODEL.textures.get(url);

            if (tex == null)
            {
                tex = new LeptonTexture(url);
                Lepton.MODEL.textures.put(url, tex);
                Log.d(TAG, "Load BG image texture " + url);
                tex.load();
                tex.decode();
            }

            Log.w(TAG, "LeptonTexture found for " + url);
        }
        // An immediate switch stops any playing primary video before replacing it, and no fade
        // remains.
        if (tm <= 0)
        {
            if (primaryTexture != null && primaryTexture.videoTexture != null)
                primaryTexture.videoTexture.stopVideoTexture();
            primaryTexture = tex;
            secondaryTexture = null;
        }
        else
        {
            // During a fade to a new video the old video is muted but keeps playing until
            // renderImageBG ends the fade and stops it.
            if (videoBG) {
                if (primaryTexture != null && primaryTexture.videoTexture != null)
                    primaryTexture.videoTexture.setVolume(0.0f);
            }


            secondaryTexture = tex;
            startAnimationTime = Lepton.getTime();

            Log.w(TAG, "this.secondaryTexture=" + secondaryTexture);
        }

        // Resets the UV matrix; for video, updateVideoTexture rebuilds it on every frame.
        MatrUtil.loadIdentity(uvTransform);

        Log.w(TAG, "this.primaryTexture=" + primaryTexture);
    }


    /**
     * "undefined" in args[1] turns the UV window off and cancels its animation. With a time,
     * values are interpolated from the current window; for example u going from 0 to 0.5 over 2
     * units is 0.25 after 1 unit.
     */
    private void setImageBGUVprim (String [] args)
    {
        if (args[1].equals("undefined"))
        {
            hasUV = false;
            MatrUtil.loadIdentity(uvTransform);
            animationUVDuration = 0;
            startAnimationUVTime = 0;
            Log.w(TAG, "this.hasUV=" + hasUV);
            return;
        }

        float tm = 0;

        if (!args[5].equals("undefined"))
            tm = Float.parseFloat(args[5]);

        float u = Float.parseFloat(args[1]);
        float v = Float.parseFloat(args[2]);
        float w = Float.parseFloat(args[3]);
        float h = Float.parseFloat(args[4]);

        Log.w(TAG, "setImageBGUV " + u + " " + v + " " + w + " " + h + " time=" + tm);

        if (args[5].equals("undefined") || tm <= 0)
        {

            this.u = u;
            this.v = v;
            this.w = w;
            this.h = h;
        }
        else
        {
            animationUVDuration = tm;
            startAnimationUVTime = Lepton.getTime();

            startU = this.u;
            startV = this.v;
            startW = this.w;
            startH = this.h;

            desiredU = u;
            desiredV = v;
            desiredW = w;
            desiredH = h;
        }

        hasUV = true;
    }


    /**
     * Reports only the cross-fade; a running UV-window animation is not counted here.
     */
    public boolean animating()
    {
        if (startAnimationTime > 0 && animationDuration > 0)
            return true;
        return false;
    }

    /**
     * Fits the video into the framebuffer by letterboxing in UV space and writes the result into
     * the u, v, w, h fields and uvTransform.
     */
    private void updateVideoTexture (LeptonTexture tex)
    {
        MatrUtil.loadIdentity(LeptonRenderer.TEMP_MATRIX);
        Uniforms.setUniformMatrix4x4(0, LeptonRenderer.TEMP_MATRIX);


        // ////////// Video Texture

        Uniforms.setUniform1i(2, 11);  // video texture u_Texture = 11 - GL_TEXTURE11
        Uniforms.setUniform1i(5, 12);  // texture routine 12
        Uniforms.setUniform1i(3, 1);  // Is Video Texture

        tex.videoTexture.setVideoTextureBG();

        if (LeptonRenderer.CHECK_GL_ERROR)
            LeptonRenderer.checkGLError("ImageBG 13");

        float frameAspect = Lepton.renderer.framebufferWidth / ((float) Lepton.renderer.framebufferHeight);
        float videoAspect = tex.videoTexture.videoWidth / ((float) tex.videoTexture.videoHeight);


        // Wider frame: with a 16:9 frame (1.778) and 4:3 video (1.333), h = 0.75 and v = 0.125.
        // Taller frame: with frame 0.5 and video 1.778, w ≈ 0.281 and u ≈ 0.359.
        if (frameAspect >= videoAspect) {
            u = 0;
            w = 1;

            h = videoAspect / frameAspect;
            v = (1 - h) / 2;
        }
        else {
            v = 0;
            h = 1;

            w = frameAspect / videoAspect;
            u = (1 - w) / 2;
        }

        // Built with translate loaded first and scale applied after, the reverse order of the
        // hasUV path in renderImageBG.
        MatrUtil.loadTranslate(uvTransform, u, v, 0);
        MatrUtil.scaleApply(uvTransform, w, h, 1);


        Uniforms.setUniformMatrix4x4(1, uvTransform);
    }



    /**
     * Returns false when no texture is set, so the caller knows nothing was drawn. Fade progress
     * is elapsed/duration; with duration 2 and 0.5 elapsed it is 0.25, giving alpha 0.25 when
     * fading in and 0.75 when fading out.
     */
    public boolean renderImageBG()
    {
        double alpha = 0;

        if (primaryTexture == null && secondaryTexture == null)
            return false;

        // Set to true by either running animation below.
        animationInProgress = false;
        if (startAnimationTime > 0 && animationDuration > 0)
        {
            double animation = (Lepton.getTime() - startAnimationTime) / animationDuration;
            // Ending the fade stops the primary video. A fade-out also stops the secondary video,
            // restores reflections and detaches the instance; otherwise the secondary becomes
            // primary. Progress is pinned at 1 so the final alpha is exactly 0 or 1.
            if (animation >= 1) // animation done
            {
                if (primaryTexture != null && primaryTexture.videoTexture != null)
                {
                    videoBG = false;
                    primaryTexture.videoTexture.stopVideoTexture();
                }

                if (fadingOut)
                {
                    if (secondaryTexture != null && secondaryTexture.videoTexture != null)
                        secondaryTexture.videoTexture.stopVideoTexture();
                    primaryTexture = null;
                    Lepton.REFLECTION_ENABLED = reflectionEnabled;
                    Lepton.imageBG = null;
                }
                else
                    primaryTexture = secondaryTexture;

                secondaryTexture = null;
                startAnimationTime = 0;
                animationDuration = 0;
                animation = 1;
            }
            else
            {
                animationInProgress = true;
            }

            if (fadingOut)
                alpha = 1 - animation;
            else
                alpha = animation;

            Log.w(TAG, "alpha=" + alpha + " this.fadingOut=" + fadingOut);
        }

        // Linear interpolation between the start and desired windows; at the end the window snaps
        // to the desired values and the timers reset to zero.
        if (hasUV)
        {
            if (startAnimationUVTime > 0 && animationUVDuration > 0)
            {
                double animation = (Lepton.getTime() - startAnimationUVTime) / animationUVDuration;
                if (animation >= 1) // animation done
                {
                    startAnimationUVTime = 0;
                    animationUVDuration = 0;
                    u = desiredU;
                    v = desiredV;
                    w = desiredW;
                    h = desiredH;
                }
                else
                {
                    animationInProgress = true;

                    u = (float) (startU * (1 - animation) + desiredU * animation);
                    v = (float) (startV * (1 - animation) + desiredV * animation);
                    w = (float) (startW * (1 - animation) + desiredW * animation);
                    h = (float) (startH * (1 - animation) + desiredH * animation);
                }
            }
        }

        Shaders.useProgram(Shaders.IMAGEBG_SHADER);

        // Uploads the quad once: 30 floats, 120 bytes.
        if (vboID[0] == -1)
        {
            GLES20.glGenBuffers(1, vboID, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
            FloatBuffer data = FloatBuffer.wrap(fullScreenQuad);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, fullScreenQuad.length * 4, data, GLES20.GL_STATIC_DRAW);
        }


        if (LeptonRenderer.CHECK_GL_ERROR)
            LeptonRenderer.checkGLError("ImageBG -2");


        // The background is drawn without depth test or depth writes so later scene geometry
        // covers it; culling is off for the quad, and all of this is restored at the end.
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDepthMask(false);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        LeptonMaterial.enableCullFace(false);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);

        // Vertex Attribute
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 0);
        GLES20.glEnableVertexAttribArray(0);

        // Texture Coordinates
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 8, 18*4);
        // The texture coordinates start after 18 position floats (6 vertices × 3), a byte offset
        // of 72.
        GLES20.glEnableVertexAttribArray(1);

        // No normals
        GLES20.glDisableVertexAttribArray(2);

        Uniforms.setUniform1i(2, 11);  // video texture // u_Texture1 = 11 - GL_TEXTURE11
        GLES20.glActiveTexture(GLES20.GL_TEXTURE11);

        // With a UV window the quad keeps its position and only the texture coordinates are
        // mapped.
        if (hasUV)
        {
            MatrUtil.loadIdentity(LeptonRenderer.TEMP_MATRIX);
            Uniforms.setUniformMatrix4x4(0, LeptonRenderer.TEMP_MATRIX);

            MatrUtil.loadScale(uvTransform, w, h, 1);
            MatrUtil.translateApply(uvTransform, u, v, 0);

            Uniforms.setUniformMatrix4x4(1, uvTransform);
        }
        else
        {
            // Without a UV window the quad is stretched on one axis by the aspect ratio; for
            // 1920×1080 (1.78) y reaches ±1.78, so a square image covers the width, keeps square
            // pixels and is cropped top and bottom.
            float aspect = Lepton.renderer.framebufferWidth / ((float) Lepton.renderer.framebufferHeight);
            if (aspect >= 1)
                MatrUtil.loadScale(LeptonRenderer.TEMP_MATRIX, 1, aspect, 1);
            else
                MatrUtil.loadScale(LeptonRenderer.TEMP_MATRIX, 1/aspect, 1, 1);
            Uniforms.setUniformMatrix4x4(0, LeptonRenderer.TEMP_MATRIX);
            Uniforms.setUniformMatrix4x4(1, uvTransform);
        }


        // The primary is drawn fully opaque with blending off.
        if (primaryTexture != null)
        {
            if (primaryTexture.videoTexture != null) {
                if (LeptonRenderer.CHECK_GL_ERROR)
                    LeptonRenderer.checkGLError("ImageBG 10");

                Uniforms.setUniform1i(5, 12);  // texture routine 12
                Uniforms.setUniform1i(3, 1);  // Is Video Texture

                if (LeptonRenderer.CHECK_GL_ERROR)
                    LeptonRenderer.checkGLError("ImageBG 11");

                updateVideoTexture(primaryTexture);

                if (LeptonRenderer.CHECK_GL_ERROR)
                    LeptonRenderer.checkGLError("ImageBG 12");
            }
            else
            {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, primaryTexture.getTexID());
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

                Uniforms.setUniform1i(3, 0);  // not a video texture
            }

            Uniforms.setUniform1f(4, 1);  // alpha

            GLES20.glDisable(GLES20.GL_BLEND);

            if (LeptonRenderer.CHECK_GL_ERROR)
                LeptonRenderer.checkGLError("ImageBG 14");

            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

            if (LeptonRenderer.CHECK_GL_ERROR)
                LeptonRenderer.checkGLError("ImageBG 15");
        }

        // The secondary is drawn over the primary with the fade alpha and blending on.
        if (secondaryTexture != null)
        {

            if (secondaryTexture.videoTexture != null)
            {
                Uniforms.setUniform1i(5, 12);  // texture routine 12
                Uniforms.setUniform1i(3, 1);  // Is Video Texture

                updateVideoTexture(secondaryTexture);
            }
            else
            {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondaryTexture.getTexID());
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

                Uniforms.setUniform1i(3, 0);  // not a video texture
            }

            Uniforms.setUniform1f(4, (float) alpha);  // alpha

            GLES20.glEnable(GLES20.GL_BLEND);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }

        if (LeptonRenderer.CHECK_GL_ERROR)
            LeptonRenderer.checkGLError("ImageBG 4");


        // Restores culling, depth test, depth writes and no blending for the scene drawn after the
        // background.
        LeptonMaterial.enableCullFace(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);

        // Switches back to the main shader and rebinds its global buffer, because the background
        // changed the program and the array buffer.
        Shaders.useProgram(Shaders.MAIN_SHADER);
        LeptonRenderer.setGlobalBufferObject(0, true);

        return true;
    }

    /**
     * Restores the reflection flag and clears the guard so the next background captures it again;
     * the shared instance and its textures are left as they are.
     */
    public static void hide()
    {
        if (reflectionEnabledSet)
        {
            Lepton.REFLECTION_ENABLED = reflectionEnabled;
            reflectionEnabledSet = false;
        }
    }
}
