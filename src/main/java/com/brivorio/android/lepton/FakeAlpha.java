package com.brivorio.android.lepton;

import static com.brivorio.android.lepton.Digger.HAS_DIGGER;
import static com.brivorio.android.lepton.Digger.diggerImages;
import static com.brivorio.android.lepton.Digger.diggerPlanes;
import static com.brivorio.android.lepton.Lepton.MODEL;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.Enumeration;

public class FakeAlpha {

    private static boolean DETLOG = false;
    private static final String TAG = "Lepton";
    private static float[][] uv = new float[3][2];
    private static float[] dir1 = new float[2];
    private static float[] dir2 = new float[2];
    private static float[] UV = new float[2];

    public static void detectFakeAlpha() {
        Log.w(TAG, "-------------------- detectFakeAlpha");
        Enumeration<String> keys = MODEL.objects.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            LeptonObject objAtIndex = MODEL.objects.get(key);
            // Skip digger planes
            if (HAS_DIGGER && diggerPlanes.contains(objAtIndex.objID)) continue;
            detectFakeAlphaTriangles(objAtIndex);
        }
        Log.w(TAG, "-------------------- detectFakeAlpha");

        // Release alphaBitmap
        Enumeration<String> keys1 = MODEL.textures.keys();
        while (keys1.hasMoreElements()) {
            String key = keys1.nextElement();
            LeptonTexture textureAtIndex = MODEL.textures.get(key);
            textureAtIndex.alphaBitmap = null;
        }
    }

    // Iterate through the submeshes of the object, examining texture alpha
    private static void detectFakeAlphaTriangles(LeptonObject object) {

        if (object.isDuplicate) return; // No need to examine duplicates
        if (object.isEHL) return;
        if (!object.hasMesh) return; // The object must have a mesh to process fake alpha

        if (object.noFakeAlphas) {
            Log.w(TAG, "Object "+object.objID+" has been excluded from fake alpha detection");
            return;
        }

        // Create a tri mask for faces with alpha (may not be contiguous)
        byte[] triCounts = new byte[object.faces];

        object.alphaCount = new int[object.matLen];
        for(int m=0; m<object.matLen; m++) {
            // The value -1 marks a submesh that was skipped, whether for no texture, ASTC, swaps,
            // a digger image or no alpha. Solved submeshes store the count of real alpha faces.
            object.alphaCount[m] = -1; // Unsolved
        }

        // Iterate submeshes
        int groupIndex = 0;
        float[] swapBuffer;
        for(int n = 0, groupLen=0; n < object.matLen; n++) {
            int matIndex = object.mat[n];
            int matCnt = object.matCount[n];

            LeptonMaterial matAtIndex = MODEL.materials.get(matIndex);
            // Faces are 3 vertices of 8 floats each. Offsets 3 and 4 of each vertex hold its UV.
            swapBuffer = object.VERTEX_BUFFER;

            groupLen = matCnt;

            LeptonTexture textureAtIndex = matAtIndex.texture;
            if (textureAtIndex == null) {
                groupIndex += groupLen;
                continue;
            }

            if (textureAtIndex.isASTC) {
                groupIndex += groupLen;
                continue;
            }

            if (matAtIndex.hasSwaps) {
                groupIndex += groupLen;
                continue;
            }

            // Digger images are excluded from detection
            if (HAS_DIGGER && diggerImages.contains(textureAtIndex.imageName)) {
                groupIndex += groupLen;
                continue;
            }

            if (!textureAtIndex.hasAlpha) {
                groupIndex += groupLen;
                continue;
            }

            if (DETLOG)
                Log.w(TAG, "object.objID=" + object.objID + " matCnt==" + matCnt + " DETLOG=" + DETLOG);

            boolean hasWrapU = matAtIndex.wrapU;
            boolean hasWrapV = matAtIndex.wrapV;

            int width = textureAtIndex.alphaWidth;
            int height =  textureAtIndex.alphaHeight;

            AlphaBitMap bitmap = textureAtIndex.alphaBitmap;

            // If we have alpha find out which faces/vertices have some alpha
            /*
             3
             |\
             1-2
             */

            // Iterate submesh faces
            int alphaCount = 0;
            int groupLim = groupIndex + groupLen;
            if (DETLOG) Log.d(TAG, "groupIndex=" + groupIndex + " groupLim=" + groupLim + " " + width + "x" + height);
            // The index l starts at groupIndex*24, so it tracks face i's first float.
            for(int i = groupIndex, l=groupIndex*3*8; i < groupLim; i++, l+=3*8) {
                uv[0][0] = swapBuffer[l + 3] + object.du;
                uv[0][1] = swapBuffer[l+4] + object.dv;

                uv[1][0] = swapBuffer[l+8+3] + object.du;
                uv[1][1] = swapBuffer[l+8+4] + object.dv;

                uv[2][0] = swapBuffer[l+16+3] + object.du;
                uv[2][1] = swapBuffer[l+16+4] + object.dv;

                boolean foundAlpha = hasAlphaPixels(uv, bitmap, width, height, hasWrapU, hasWrapV);
                triCounts[i] = (foundAlpha) ? (byte) 1 : 0;
                if (foundAlpha) {
                    alphaCount++;
                    if (DETLOG)
                        Log.d(TAG, "tri=" + i + " UV " + uv[0][0] + " " + uv[0][1] + "  " + uv[1][0] + " " + uv[1][1] + "  " + uv[2][0] + " " + uv[2][1]);
                }

            }//for i

            // Rebuild order of faces and write in new buffer
            if (alphaCount < matCnt) {
                int l = 0;
                int aFaceCnt = 0;
                int fakeFaceCnt = 0;
                if (alphaCount > 0) {
                    float[] tri = new float[alphaCount * 3 * 8];
                    float[] fakeAlpha = new float[(matCnt - alphaCount) * 3 * 8];
                    // Write real alpha vertices first
                    for (int i = groupIndex, j = 0, k = 0; i < groupLim; i++) {
                        if (triCounts[i] == 1) {
                            for (k = 0; k < 3 * 8; k++, j++) {
                                tri[j] = swapBuffer[i * 3 * 8 + k];
                            }
                            aFaceCnt++;
                        } else {
                            for (k = 0; k < 3 * 8; k++, l++) {
                                fakeAlpha[l] = swapBuffer[i * 3 * 8 + k];
                            }
                            fakeFaceCnt++;
                        }
                    }
                    // Rewrite buffer with alpha vertices first
                    for (int it = 0; it < aFaceCnt * 3 * 8; it++) {
                        swapBuffer[(groupIndex * 3 * 8) + it] = tri[it];
                    }
                    // Now write back the fake alpha vertices
                    for (int it = 0; it < fakeFaceCnt * 3 * 8; it++) {
                        swapBuffer[((groupIndex + aFaceCnt) * 3 * 8) + it] = fakeAlpha[it];
                    }
                }

                // Update the counts added to this submesh - for new updated buffers
                object.alphaCount[n] = alphaCount;

                // Upload the modified vertex buffer
                GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, object.vertexIndex * 8 * 4, object.faces * 3 * 8 * 4,
                        FloatBuffer.wrap(object.VERTEX_BUFFER));

                Log.d(TAG, "Object " + object.objID + " Found " + alphaCount + " non-fake alpha triangles matCnt=" + matCnt + " alphaIndex=" + aFaceCnt + " fakeIndex=" + fakeFaceCnt);
            } else {
                // No reordering required, update the counter
                object.alphaCount[n] = matCnt;

                Log.d(TAG, "Object " + object.objID + " Found " + matCnt + " non-fake alpha triangles");
            }

            groupIndex += matCnt;
        }//for n
    }

    /**
     * Normalizes out in place and returns the original length. A zero-length result is left
     * unnormalized.
     */
    private static float vec2Subtract(float[] out, float[] v1, float[] v2) {
        out[0] = v1[0] - v2[0];
        out[1] = v1[1] - v2[1];
        float mag = (float)Math.sqrt(out[0]*out[0] + out[1]*out[1]);
        if (mag>0.0) {
            out[0] /= mag;
            out[1] /= mag;
        }
        return mag;
    }

    private static void vec2Add(float[] out, float[] v1, float[] v2, float factor) {
        out[0] = v1[0] + v2[0]*factor;
        out[1] = v1[1] + v2[1]*factor;
    }

    /**
     * The triangle is sampled roughly every 5 texels in U. It returns true on the first set alpha
     * bit, so any single set bit keeps the face in the blended group.
     */
    private static boolean hasAlphaPixels(float[][] uv, AlphaBitMap bitmap, int w, int h, boolean hasWrapU, boolean hasWrapV) {
        // Step of 5 pixels in texture space
        float step = 5.0f/(float)w;

        // Get vectors between points (need these arrays as we re-use them below)
        float s1 = vec2Subtract(dir1, uv[1], uv[0]);
        float s2 = vec2Subtract(dir2, uv[2], uv[0]);
        if (DETLOG) Log.w(TAG, "len1=" + s1 + " len2=" + s2 + " step=" + step);

        // Degenerate or very large triangles are conservatively kept as real alpha.
        if (s1<0.001 || s2<0.001) return true; // one side or another is basically a point - treated as non-fake alpha
        if (s1>5.0 || s2>5.0) return true; // one side or another is >5 - treated as non-fake alpha

        // Walk sample points across the triangle spanned by the normalized directions dir1 and dir2
        float dx = (s1<step) ? s1 : step;
        for (float x=0.0f; x<=s1; x+=dx) {
            // The row length shrinks linearly from s2 at x = 0 to 0 at x = s1, covering the
            // triangle between dir1 and dir2.
            float s = s2-(x*s2)/s1; // Scale with linear function s = s2-(x*s2)/s1;
            // If the row is shorter than the step, it steps by its own length so the loop still
            // samples both ends. When s is 0, only y = 0 is sampled.
            float dy = (s>0.0f && s<step) ? s : step;
            for (float y=0.0f; y<=s; y+=dy) {
                vec2Add(UV, uv[0], dir1, x);
                vec2Add(UV, UV, dir2, y);

                // Constructed a UV on the triangle - wrap or clamp it into [0, 1]
                if (UV[0]>1.0f) {
                    if (hasWrapU) {
                        while (UV[0]>1.0) UV[0] -= 1.0f;
                    }
                    else UV[0] = 1.0f;
                }
                else if (UV[0]<0.0f) {
                    if (hasWrapU) {
                        while (UV[0]<0.0) UV[0] += 1.0f;
                    }
                    else UV[0] = 0.0f;
                }
                if (UV[1]>1.0f) {
                    if (hasWrapV) {
                        while (UV[1]>1.0) UV[1] -= 1.0f;
                    }
                    else UV[1] = 1.0f;
                }
                else if (UV[1]<0.0f) {
                    if (hasWrapV) {
                        while (UV[1]<0.0) UV[1] += 1.0f;
                    }
                    else UV[1] = 0.0f;
                }

                // Sample the alpha bitmap at this UV
                int px = Math.round(UV[0]*(float)w);
                if (px>=w) px = w-1;
                int py = Math.round(UV[1]*(float)h);
                if (py>=h) py = h-1;
                if (bitmap.getBit(px, py)) {
                    return true;
                }
            }//for y
        }//for x
        return false;
    }
}
