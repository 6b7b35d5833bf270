/*
 * Builds and switches the OpenGL ES 2.0 programs the renderer draws with. The static initializer
 * stores each GLSL source under a file-like key; getShaderText prefixes it with "#version 100" and
 * one #define per preprocessor entry, loadShaders compiles a vertex/fragment pair, fixes attribute
 * locations and links, and loadPrograms stores each result in program[] at its index constant.
 * setAllPreprocessorVariables must fill the preprocessor table before loadProperProgram reads it,
 * and that method rebuilds everything only when scene flags no longer match the table. useProgram
 * caches the active index, so every rebuild clears the cache to force per-program setup again. All
 * state is static.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * All members are static, so the program table, the preprocessor table and the active-program
 * cache are shared process-wide.
 */
public class Shaders
{
    /**
     * Program indexes: each constant is a slot in program[] and in Uniforms.uniform[], and
     * loadShaders also tests it to decide which vertex attributes get fixed locations.
     */
    public static final int MAIN_SHADER=0;
    public static final int DEPTH_SHADER=1;
    public static final int DLDP_MAIN_SHADER=2;
    public static final int DLDP_DEPTH_SHADER=3;
    public static final int TEXTURE_SHADER=4;
    public static final int VIDEO_SHADER=5;
    public static final int SHADOW_SHADER=6;
    public static final int FLOOR_SHADER=7;
    public static final int REFLECTION_SHADER=8;
    public static final int TANGO_SHADER=9;
    public static final int TANGO_DEPTH_SHADER=10;
    public static final int ARCORE_FEATURE_SHADER=11;
    public static final int IMAGEBG_SHADER=12;
    public static final int POINT_LIGHT_SHADER=13;
    public static final int CONTROLLER_SHADER=14;
    public static final int LATTICE_SHADER=15;
    public static final int SPLINE_SHADER=16;
    public static final int GREENSCREEN_SHADER=17;
    /**
     * Length of program[]; every index constant above must stay below it.
     */
    public static final int NUM_SHADERS=18;
    /**
     * Index last passed to glUseProgram by useProgram, or -1 when nothing is selected or when the
     * cache was cleared to force the setup to run again.
     */
    public static int activeProgramIndex=-1;
    /**
     * GL program handles by index; the array starts zeroed, and glIsProgram(0) is false, so the
     * first loadPrograms deletes nothing.
     */
    public static int [] program=new int [NUM_SHADERS];
    /**
     * When true, loadPrograms and loadShaders log every handle and link status; a failed link is
     * logged regardless.
     */
    public static boolean LOG=false;
    private static String TAG="Lepton";

    /**
     * Selects which point-light shader pair the static initializer stores; it is private and read
     * only once, during class initialization, so the stored text cannot change afterwards.
     */
    private static boolean FAST_POINT_LIGHTS;

    /**
     * Preprocessor variables as name to decimal string, turned into #define lines by
     * getShaderText; a value reaches only shaders compiled after it is set.
     */
    private static Hashtable<String,String> preproc = new Hashtable<String,String>();
    /**
     * GLSL sources keyed by pseudo file name; filled once by the static initializer and only read
     * afterwards by getShaderText.
     */
    private static Hashtable<String,String> shaderText = new Hashtable<String,String>();

    /**
     * Runs once at class load, before any program can be built, so every key loadPrograms asks for
     * is present by then. The sources branch with #if on the preprocessor names, so one text
     * yields different shaders for different flag sets.
     */
    static
    {
        // Shared vertex stage of the main and video programs. Texture coordinates are offset and
        // scaled per draw: uv=(0.5,0.5) with du=dv=0.25 and texW=texH=0.5 gives texCoord
        // (0.5,0.5). The eye-space fragPosition is emitted only when REFLECTED_LIGHTMAP is 0, the
        // only case in which the fragment stage reads it; fragPositionShadow carries the position
        // transformed by modelMatrix for the shadow lookup. The normal is built with w=0 so the
        // matrix's translation does not move it.
        shaderText.put("VertexShader.glsl",
            ""+
            "precision highp float;\r\n"+
            "attribute vec4 position;\r\n"+
            "attribute vec2 uv;\r\n"+
            "attribute vec3 norm;\r\n"+
            "uniform mat4 modelViewMatrix;\r\n"+
            "uniform mat4 modelMatrix;\r\n"+
            "uniform mat4 modelViewProjectionMatrix;\r\n"+
            "uniform float du, dv, texW, texH;\r\n"+
            "varying vec2 texCoord;\r\n"+
            "varying vec3 normal;\r\n"+
            "#if !REFLECTED_LIGHTMAP \r\n"+
            "varying vec4 fragPosition;\r\n"+
            "#endif\r\n"+
            "#if SELF_SHADOWS\r\n"+
            "varying vec4 fragPositionShadow;\r\n"+
            "#endif\r\n"+
            " \r\n"+
            "void main()\r\n"+
            "{\r\n"+
            "    gl_Position = modelViewProjectionMatrix * position;\r\n"+
            "#if !REFLECTED_LIGHTMAP \r\n"+
            "    fragPosition = modelViewMatrix * position;\r\n"+
            "#endif\r\n"+
            "#if SELF_SHADOWS\r\n"+
            "    fragPositionShadow = modelMatrix * position;\r\n"+
            "#endif\r\n"+
            "    normal = (modelViewMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz;\r\n"+
            "texCoord = vec2(du,dv) + uv*vec2(texW,texH);\r\n"+
            "}\r\n"+
            "");

        // Main fragment stage, applied in this order: base color (video through STMatrix with t
        // flipped, or texture premultiplied by its alpha times color.a), implied alpha from the
        // largest RGB channel, per-channel filter curve, cube-map lighting (L.r diffuse, L.g
        // specular, L.b chrome), self-shadow darkening, then fog. The term
        // sl=(specular-chrome)*color.a is added to RGB and its absolute value to alpha: specular
        // 0.3, chrome 0.1, alpha 1 add 0.2 to each channel and to alpha, clamped to 1. With all 8
        // shadow taps occluded, a grey of intensity 0.5 is scaled by 1-(0.1+0.1)=0.8.
        shaderText.put("LeptonShader.glsl",
            ""+
            "#extension GL_OES_EGL_image_external : require\r\n"+
            "\r\n"+
            "// Set relating var properly in vertex shader as well\r\n"+
            "#define VAR_REFL_ALPHA 1\r\n"+
            "\r\n"+
            "//varying lowp vec4 colorVarying;\r\n"+
            "#define DUMMY 0\r\n"+
            "#define VIEW_NORMALS 0\r\n"+
            "#define VIEW_DEPTH 0\r\n"+
            "// Have to use highp to avoid moires\r\n"+
            "precision highp float;\r\n"+
            "#define CHROME_BETA 0.6\r\n"+
            "uniform vec4 color; // Material alpha is in color.a\r\n"+
            "uniform bool isTextured;\r\n"+
            "uniform bool isLit;\r\n"+
            "uniform bool isFiltered;\r\n"+
            "uniform bool hasAlphaTexture;\r\n"+
            "uniform float ambient;\r\n"+
            "uniform float diffuse;\r\n"+
            "uniform sampler2D tex;\r\n"+
            "uniform sampler2D alphaTex;\r\n"+
            "uniform samplerCube cubeMap;\r\n"+
            "uniform sampler2D filterTex;\r\n"+
            "\r\n"+
            "varying vec2 texCoord;\r\n"+
            "varying vec3 normal; \r\n"+
            "\r\n"+
            "varying vec4 fragPosition;\r\n"+
            "#if SELF_SHADOWS\r\n"+
            "    varying vec4 fragPositionShadow;\r\n"+
            "    uniform sampler2D shadowMap;\r\n"+
            "    uniform mat4 shadowTransform;\r\n"+
            "    uniform bool hasSelfShadows;\r\n"+
            "    const float texelSize1 = 0.000976*1.0;\r\n"+
            "    const float texelSize2 = 0.000976*2.0;\r\n"+
            "    const float texelSize3 = 0.000976*3.0;\r\n"+
            "#endif\r\n"+
            "\r\n"+
            "uniform float ambientLightIntensity;\r\n"+
            "\r\n"+
            "#define diffuseLevel L.r\r\n"+
            "#define specularLevel L.g\r\n"+
            "#define chromeLevel L.b\r\n"+
            "\r\n"+
            "\r\n"+
            "// Reflection\r\n"+
            "uniform bool reflection;\r\n"+
            "uniform bool gradient;\r\n"+
            "\r\n"+
            "#if VAR_REFL_ALPHA\r\n"+
            "varying float reflectionAlpha;\r\n"+
            "#else\r\n"+
            "uniform vec4 reflectionPar;\r\n"+
            "#endif\r\n"+
            "\r\n"+
            "uniform vec4 bgcolor;\r\n"+
            "\r\n"+
            "// DLDP\r\n"+
            "uniform int isDLDP;\r\n"+
            "uniform sampler2D outerDepthLayer;\r\n"+
            "\r\n"+
            "#define W 0.0009765625\r\n"+
            "#define H 0.0013020833\r\n"+
            "\r\n"+
            "// Gradient\r\n"+
            "\r\n"+
            "uniform sampler2D gradientTex;\r\n"+
            "uniform float frameWidthInv;\r\n"+
            "uniform float frameHeightInv;\r\n"+
            "uniform float fogNear; \r\n"+
            "uniform float fogFar; \r\n"+
            "uniform float fogZNear; \r\n"+
            "uniform float fogZFar; \r\n"+
            "\r\n"+
            "uniform bool isVideo;\r\n"+
            "uniform samplerExternalOES videoTex;\r\n"+
            "uniform mat4 STMatrix;\r\n"+
            "\r\n"+
            "uniform bool impliedAlpha;\r\n"+
            "uniform bool blend;\r\n"+
            "\r\n"+
            "// INCLUDE UNIFORMS HERE\r\n"+
            "\r\n"+
            "void main()\r\n"+
            "{\r\n"+
            "#if DUMMY         \r\n"+
            "    gl_FragColor = vec4( 1.0, 1.0, 0.0, 1.0);\r\n"+
            "#else\r\n"+
            "    vec4 currColor;\r\n"+
            "    vec4 L;\r\n"+
            "    if ( isTextured ) // Regular texture. Getting rid of isTextured doesn't provide any performance benefits\r\n"+
            "    {\r\n"+
            "    \tif ( isVideo )\r\n"+
            "    \t{\r\n"+
            "\t\t\tvec2 t = (STMatrix*vec4(clamp(texCoord.s,0.0,1.0), 1.0-clamp(texCoord.t,0.0,1.0), 0.0, 1.0)).st;\r\n"+
            "//\t\t\tt.t = 1.0-t.t;\r\n"+
            "    \t\tcurrColor.rgb = texture2D(videoTex, t).rgb*color.a;\r\n"+
            "    \t\tcurrColor.a = color.a;\r\n"+
            "    \t}\r\n"+
            "    \telse\r\n"+
            "    \t{\r\n"+
            "\t        currColor = texture2D(tex,texCoord);\r\n"+
            "\t        currColor.rgb *= currColor.a*color.a;\r\n"+  // Pre-multiply by alpha
            "\t        if ( hasAlphaTexture )\r\n"+
            "\t        {\r\n"+
            "\t            currColor.a = texture2D(alphaTex,texCoord).r * color.a;\r\n"+
            "\t        }\r\n"+
            "\t        else\r\n"+
            "\t        {\r\n"+
            "\t        \tcurrColor.a *= color.a; \r\n"+
            "\t        }\r\n"+
            "   \t}\r\n"+
            "    }\r\n"+
            "    else\r\n"+
            "        currColor = color;\r\n"+
            "        \r\n"+
            "\tif ( impliedAlpha )\r\n"+
            "\t\tcurrColor.a = max(currColor.r,max(currColor.g,currColor.b)); // Imply alpha from RGB values\r\n"+
            "        \r\n"+
            "#if FILTERS         \r\n"+
            "    if ( isFiltered )\r\n"+
            "    {\r\n"+
            "        currColor.r = texture2D( filterTex, vec2(currColor.r,0) ).r;\r\n"+
            "        currColor.g = texture2D( filterTex, vec2(currColor.g,0) ).g;\r\n"+
            "        currColor.b = texture2D( filterTex, vec2(currColor.b,0) ).b;\r\n"+
            "    }\r\n"+
            "#endif\r\n"+
            "#if ISLIT\r\n"+
            "#if USE_ISLIT_UNIFORM\r\n"+
            "    if ( isLit )\r\n"+
            "#endif    \r\n"+
            "    {\r\n"+
            "\t#if REFLECTED_LIGHTMAP\r\n"+
            "\t\t#if NORMALIZE_NORMALS\r\n"+
            "\t\t\t// This explicit normalization is only needed on Mali T-604 of Nexus 10\r\n"+
            "        \tL = textureCube( cubeMap, normalize(normal) );\r\n"+
            "\t\t#else\r\n"+
            "        \tL = textureCube( cubeMap, normal );\r\n"+
            "        #endif\r\n"+
            "        \r\n"+
            "\t\t#if DIFFUSE_IN_LIGHTMAP        \r\n"+
            "    \t    currColor.rgb *=  diffuseLevel;\r\n"+
            "        #else\r\n"+
            "\t        currColor.rgb *=  min(ambient + diffuse*diffuseLevel, 1.0);\r\n"+
            "\t\t#endif\r\n"+
            "\t#else\r\n"+
            "        if ( ambient<0.95 ) // If ambient component is too high no need to calculate diffuse. The sum will be higher than 1.0 anyway.\r\n"+
            "        {\r\n"+
            "            diffuseLevel = textureCube( cubeMap, normal ).r;\r\n"+
            "            currColor.rgb *=  min(ambient + diffuse*diffuseLevel, 1.0);\r\n"+
            "        }\r\n"+
            "    #endif\r\n"+
            "\t#if !REFLECTED_LIGHTMAP\r\n"+
            "        vec3 eye = normalize(fragPosition.xyz);\r\n"+
            "        L.rgb = textureCube( cubeMap, reflect(eye,normalize(normal)) ).rgb;\r\n"+
            "    #endif\r\n"+
            "    \r\n"+
            "        float sl = (specularLevel-chromeLevel)*color.a; // Fade specular/chrome effects when alpha<1\r\n"+
            "        currColor.rgb += sl;\r\n"+
            "        currColor.a = clamp( currColor.a+abs(sl), 0.0, 1.0);\r\n"+
            "    }\r\n"+
            "#endif\r\n"+
            "\r\n"+
            "// INCLUDE SHADERS HERE\r\n"+
            "    #if SELF_SHADOWS \r\n"+
            "        if ( hasSelfShadows ) \r\n"+
            "    \t {\r\n"+
            " \t \t\tvec4 shadowMapCoord = shadowTransform*fragPositionShadow;\r\n"+
            "      \t\tfloat s = shadowMapCoord.s;\r\n"+
            "      \t\tfloat t = shadowMapCoord.t;\r\n"+
            "      \t\tfloat bias = 0.005; \r\n"+
            "      \t\tfloat actualDepth = shadowMapCoord.z - bias; \r\n"+
            "      \t\tint n = \r\n"+
            "               int( texture2D( shadowMap, vec2(s-texelSize2,t+texelSize3) ).r<actualDepth ) + \r\n"+
            "               int( texture2D( shadowMap, vec2(s+texelSize3,t+texelSize2) ).r<actualDepth ) + \r\n"+
            "               int( texture2D( shadowMap, vec2(s+texelSize2,t-texelSize3) ).r<actualDepth ) + \r\n"+
            "               int( texture2D( shadowMap, vec2(s-texelSize3,t-texelSize2) ).r<actualDepth ) + \r\n"+
            "               int( texture2D( shadowMap, vec2(s-texelSize1,t) ).r<actualDepth ) + \r\n"+
            "               int( texture2D( shadowMap, vec2(s, t-texelSize1) ).r<actualDepth ) + \r\n"+
            "               int( texture2D( shadowMap, vec2(s, t+texelSize1) ).r<actualDepth ) + \r\n"+
            "               int( texture2D( shadowMap, vec2(s+texelSize1, t) ).r<actualDepth ); \r\n"+
            "\t   \t\tfloat intensity = 0.21*currColor.r+0.72*currColor.g+0.07*currColor.b; \r\n"+
            "      \t\tfloat adjustment = (1.0-intensity)*0.20; \r\n"+
            "      \t\tcurrColor.rgb *= (1.0-float(n)*0.125*(0.1+adjustment)); \r\n"+
            "    \t }\r\n"+
            "    #endif \r\n"+
            "#if FOG \r\n"+
            "\tfloat depth = gl_FragCoord.z*2.0 - 1.0; \r\n"+
            "\tdepth = 2.0 * fogZNear * fogZFar / (fogZFar + fogZNear - depth * (fogZFar - fogZNear)); \r\n"+
            "\tfloat relDepth = (depth-fogZNear/0.95)/(fogZFar/1.05-fogZNear/0.95); \r\n"+
            "\trelDepth  /= 0.8; // Just heuristics, don't know why this is necessary. TODO \r\n"+
            "\tfloat fogAlpha = 1.0 - clamp( (relDepth-fogNear)/(fogFar-fogNear), 0.0, 1.0); \r\n"+
            "\t#if GRADIENT \r\n"+
            "currColor.rgb = mix( texture2D( gradientTex, vec2( gl_FragCoord.x*frameWidthInv, gl_FragCoord.y*frameHeightInv ) ).rgb, currColor.rgb, fogAlpha )*currColor.a; \r\n"+
            "\t#else \r\n"+
            "currColor.rgb = mix( bgcolor.rgb, currColor.rgb, fogAlpha )*currColor.a; \r\n"+
            "\t#endif \r\n"+
            "#endif \r\n"+
            "\r\n"+
            "    gl_FragColor = currColor;\r\n"+
            "    \r\n"+
            "    \r\n"+
            "#if VIEW_NORMALS\r\n"+
            "    vec3 n = normal;\r\n"+
            "//    vec3 n = normalize(normal);\r\n"+
            "    gl_FragColor.xyz = abs(n.xyz);\r\n"+
            "    gl_FragColor.a = 1.0;\r\n"+
            "#endif\r\n"+
            " \r\n"+
            "#if VIEW_DEPTH\r\n"+
            "    gl_FragColor.r = gl_FragCoord.z;\r\n"+
            "    gl_FragColor.g = gl_FragCoord.z;\r\n"+
            "    gl_FragColor.b = gl_FragCoord.z;\r\n"+
            "    gl_FragColor.a = 1.0;\r\n"+
            "#endif\r\n"+
            "\r\n"+
            "//\t\tfloat w = textureCube( cubeMap, normal ).r;\r\n"+
            "//        gl_FragColor = vec4(w,w,w,1.0);\r\n"+
            "\r\n"+
            "//    gl_FragColor.r = texCoord.s;\r\n"+
            "//    gl_FragColor.g = texCoord.t;\r\n"+
            "//    gl_FragColor.b = 0.0;\r\n"+
            "\r\n"+
            "#endif\r\n"+
            "}\r\n"+
            "");

        // Reflection vertex stage: position goes through the reflection matrix, and screenPosition
        // maps clip xy/w from -1..1 to 0..1 for gradient lookups. fragPositionY is eye-space y
        // normalized by minY and rangeY, so y=2, minY=1, rangeY=4 gives 0.25. The normal is passed
        // untransformed and texture coordinates are only offset, not scaled.
        shaderText.put("ReflectionVertex.glsl",
            ""+
            "precision highp float; \r\n"+
            "attribute vec4 position; \r\n"+
            "attribute vec2 uv; \r\n"+
            "attribute vec3 norm; \r\n"+
            "uniform mat4 reflectionModelViewProjectionMatrix; \r\n"+
            "uniform mat4 modelViewMatrix;\r\n"+
            "uniform float du, dv; \r\n"+
            "uniform float minY, rangeY; \r\n"+
            "varying vec2 texCoord; \r\n"+
            "varying vec3 normal; \r\n"+
            "varying float fragPositionY; \r\n"+
            "varying vec2 screenPosition; \r\n"+
            "void main() \r\n"+
            "{ \r\n"+
            "    vec4 scrP; \r\n"+
            "    gl_Position = scrP = reflectionModelViewProjectionMatrix * position; \r\n"+
            "    screenPosition = scrP.xy/scrP.w*0.5+0.5; \r\n"+
            "    float y = (modelViewMatrix*position).y; \r\n"+
            "    fragPositionY = (y-minY)/rangeY; \r\n"+
            "    texCoord = uv + vec2(du,dv); \r\n"+
            "    normal = norm; \r\n"+
            "} \r\n"+
            "");

        // Reflection fragment: texture times color, optional filter, then a fade toward the
        // background by clamp(par.x*fragPositionY+par.y, 0, par.z) squared; par=(-1,1,1) with
        // fragPositionY 0.25 gives 0.75, squared 0.5625. Fog uses wider depth bounds
        // (fogZNear/0.25, fogZFar/4.0) than the main stage and mixes by 1-fogAlpha. Output alpha
        // is always 1.
        shaderText.put("ReflectionFragment.glsl",
            ""+
            "precision highp float; \r\n"+
            "uniform vec4 color; // Material alpha is in color.a \r\n"+
            "uniform bool isFiltered; \r\n"+
            "uniform sampler2D tex; \r\n"+
            "uniform sampler2D filterTex; \r\n"+
            "uniform bool gradient; \r\n"+
            "uniform vec4 reflectionPar; \r\n"+
            "uniform vec4 bgcolor; \r\n"+
            "uniform sampler2D gradientTex; \r\n"+
            "uniform float frameWidthInv; \r\n"+
            "uniform float frameHeightInv; \r\n"+
            "uniform float fogNear; \r\n"+
            "uniform float fogFar; \r\n"+
            "uniform float fogZNear; \r\n"+
            "uniform float fogZFar; \r\n"+
            "varying vec2 texCoord; \r\n"+
            "varying vec3 normal; \r\n"+
            "varying float fragPositionY; \r\n"+
            "varying vec2 screenPosition; \r\n"+
            "void main() \r\n"+
            "{ \r\n"+
            "    vec4 currColor; \r\n"+
            "    vec3 L; \r\n"+
            "    currColor = texture2D(tex,texCoord) * color ; // TODU check for white texture for untextured. // Pre-multiply by alpha. If it is untextured material texture2D(tex,texCoord)==[1,1,1,1] \r\n"+
            "#if FILTERS \r\n"+
            "    if ( isFiltered ) \r\n"+
            "    { \r\n"+
            "        currColor.r = texture2D( filterTex, vec2(currColor.r,0) ).r; \r\n"+
            "        currColor.g = texture2D( filterTex, vec2(currColor.g,0) ).g; \r\n"+
            "        currColor.b = texture2D( filterTex, vec2(currColor.b,0) ).b; \r\n"+
            "    } \r\n"+
            "#endif \r\n"+
            "    float reflectionAlpha = clamp( reflectionPar.x*fragPositionY + reflectionPar.y , 0.0, reflectionPar.z ); \r\n"+
            "    reflectionAlpha *= reflectionAlpha; \r\n"+
            "    #if GRADIENT \r\n"+
            "    \tcurrColor.rgb = mix( texture2D( gradientTex, screenPosition ).rgb, currColor.rgb, reflectionAlpha ); \r\n"+
            "\t#else \r\n"+
            "       currColor.rgb = mix( bgcolor.rgb, currColor.rgb, reflectionAlpha ); \r\n"+
            "\t#endif \r\n"+
            "#if FOG \r\n"+
            "\tfloat depth = gl_FragCoord.z*2.0 - 1.0; \r\n"+
            "\tdepth = 2.0 * fogZNear * fogZFar / (fogZFar + fogZNear - depth * (fogZFar - fogZNear)); \r\n"+
            "\tfloat relDepth = (depth-fogZNear/0.25)/(fogZFar/4.0-fogZNear/0.25); \r\n"+
            "\trelDepth  /= 0.8; // Just heuristics, don't know why this is necessary. TODO \r\n"+
            "\tfloat fogAlpha = clamp( (relDepth-fogNear)/(fogFar-fogNear), 0.0, 1.0); \r\n"+
            "\t#if GRADIENT \r\n"+
            "\t\tcurrColor.rgb = mix( texture2D( gradientTex, screenPosition ).rgb, currColor.rgb, 1.0-fogAlpha ); \r\n"+
            "\t#else \r\n"+
            "\t\tcurrColor.rgb = mix( bgcolor.rgb, currColor.rgb, 1.0-fogAlpha ); \r\n"+
            "\t#endif \r\n"+
            "#endif \r\n"+
            "\tgl_FragColor.rgb = currColor.rgb; \r\n"+
            "    gl_FragColor.a = 1.0; \r\n"+
            "} \r\n"+
            "");

        // Depth vertex stage: eye-space z is normalized into minZ..maxZ. Without ACCU_MEASURE the
        // value goes into blue alone. With it the value is split in two: 0.5 becomes 7.5, so green
        // holds 7/15 and blue holds 0.5, and green + blue/15 recovers 0.5.
        shaderText.put("DepthVertex.glsl",
            ""+
            "precision highp float;\r\n"+
            " \r\n"+
            "attribute vec4 position;\r\n"+
            "uniform mat4 modelViewProjectionMatrix;\r\n"+
            "uniform mat4 modelViewMatrix;\r\n"+
            "\r\n"+
            "uniform float minZ;\r\n"+
            "uniform float maxZ;\r\n"+
            "varying vec4 depthColor;\r\n"+
            "  \r\n"+
            "void main()\r\n"+
            "{\r\n"+
            "\tgl_Position = modelViewProjectionMatrix * position;\r\n"+
            "    vec4 pos = modelViewMatrix * position;\r\n"+
            "#if ACCU_MEASURE\r\n"+
            "    float d = (pos.z-minZ)/(maxZ-minZ);\r\n"+
            "    d *= 15.0;\r\n"+
            " //   int intd = int(d*255.0);\r\n"+
            "    \r\n"+
            "    float d0 = floor(d)/15.0;\r\n"+
            "    float d1 = fract(d);\r\n"+
            "    depthColor = vec4(0.0,d0,d1,0.0);\r\n"+
            "#else\r\n"+
            "    depthColor = vec4(0.0,0.0,(pos.z-minZ)/(maxZ-minZ),0.0);\r\n"+
            "#endif\r\n"+
            "}\r\n"+
            "");

        // Writes the interpolated depth color unchanged.
        shaderText.put("DepthFragment.glsl",
            ""+
            "precision highp float;\r\n"+
            "varying vec4 depthColor;\r\n"+
            "void main()\r\n"+
            "{ \r\n"+
            "    gl_FragColor = depthColor;\r\n"+
            "} \r\n"+
            "");

        // Plain textured quad: texCoord = uv + (texDU,texDV), with no scaling and no normal, so
        // loadShaders binds only position and uv for it.
        shaderText.put("TextureVertex.glsl",
            ""+
            "attribute vec4 position;\r\n"+
            "attribute vec2 uv;\r\n"+
            "uniform mat4 modelViewProjectionMatrix;\r\n"+
            "uniform float texDU, texDV;\r\n"+
            "varying vec2 texCoord;\r\n"+
            "\r\n"+
            "void main()\r\n"+
            "{\r\n"+
            "    gl_Position = modelViewProjectionMatrix * position;\r\n"+
            "    texCoord = uv+vec2(texDU,texDV);\r\n"+
            "}\r\n"+
            "");

        // The texel is multiplied by texColor, so one uniform both tints and fades the quad.
        shaderText.put("TextureFragment.glsl",
            ""+
            "precision highp float;\r\n"+
            "varying vec2 texCoord;\r\n"+
            "uniform sampler2D textureTex;\r\n"+
            "uniform vec4 texColor;\r\n"+
            "void main()\r\n"+
            "{\r\n"+
            "    gl_FragColor = texture2D(textureTex, texCoord)*texColor;\r\n"+
            "}\r\n"+
            "");

        // Full-screen pass: positions are used directly as clip coordinates with no matrix, so the
        // vertex data must already lie in -1..1. loadPrograms also links this stage with the
        // depth-view fragment stage.
        shaderText.put("TangoVertex.glsl",
            ""+
            "precision highp float;\r\n"+
            "attribute vec4 position;\r\n"+
            "attribute vec2 uv;\r\n"+
            "varying vec2 texCoord;\r\n"+
            "\r\n"+
            "void main()\r\n"+
            "{\r\n"+
            "    gl_Position =  position;\r\n"+
            "    texCoord = uv;\r\n"+
            "}\r\n"+
            "");

        // Samples an external OES texture with t flipped and scales all four channels by alpha,
        // giving premultiplied output.
        shaderText.put("TangoFragment.glsl",
            ""+
            "#extension GL_OES_EGL_image_external : require\r\n"+
            "precision highp float;\r\n"+
            "uniform samplerExternalOES tangoTexture;\r\n"+
            "uniform float alpha;\r\n"+
            "varying vec2 texCoord;\r\n"+
            "void main() {\r\n"+
            "  gl_FragColor = texture2D(tangoTexture,vec2(texCoord.s,1.0-texCoord.t))*alpha;\r\n"+
            "//  gl_FragColor = vec4(1.0,0.0,0.0,1.0);\r\n"+
            "}");

        shaderText.put("TangoDepthVertex.glsl",
            ""+
            "attribute vec4 a_Position;\n"+
            "attribute vec2 a_TexCoord;\n"+
            "varying vec2 v_TexCoord;\n"+
            "void main() {\n"+
            "  v_TexCoord = vec2(a_TexCoord.x,1.0-a_TexCoord.y);\n"+
            "  gl_Position = a_Position;\n"+
            "}");

        // Depth view: sampled depth becomes grey 1-(depth-near)/(far-near), clamped; near=0.5,
        // far=4.5, depth=1.5 give 0.75, so nearer is brighter. A depth of exactly 0 is drawn black
        // instead of white. Its texCoord varying matches the full-screen vertex stage it is linked
        // with.
        shaderText.put("TangoDepthFragment.glsl",
            ""+
                "precision mediump float;\n"+
                "varying vec2 texCoord;\n"+
                "uniform sampler2D depthTexture;\n"+
                "uniform float near;\n"+
                "uniform float far;\n"+
                "void main() {\n"+
                "  float depth = texture2D(depthTexture,vec2(texCoord.s,1.0-texCoord.t)).r;\n"+
                "  float color = (depth-near)/(far-near);\n"+
                "  color = 1.0 - clamp( color, 0.0, 1.0 );\n"+
                "  if ( depth==0.0 ) \n"+
                "      gl_FragColor = vec4( 0.0, 0.0, 0.0, 1.0 );\n"+
                "  else  \n"+
                "      gl_FragColor = vec4( color, color, color, 1.0 );\n"+
            "}");

        // Linked with the main vertex stage; samples the external texture directly, without
        // STMatrix or a flip.
        shaderText.put("VideoFragment.glsl",
                        ""+
            "#extension GL_OES_EGL_image_external : require\r\n"+
            "precision mediump float;\r\n"+
            "varying vec2 texCoord;\r\n"+
            "uniform samplerExternalOES videoTex;\r\n"+
            "\r\n"+
            "void main()\r\n"+
            "{\r\n"+
            "    gl_FragColor = texture2D(videoTex, texCoord);\r\n"+
            "}\r\n"+
            "\r\n"+
            "\r\n"+
            "");

        // Position only; this stage feeds the shadow-map pass.
        shaderText.put("ShadowVertex.glsl",
            ""+
            "attribute vec4 position;\r\n"+
            "uniform mat4 modelViewProjectionMatrix;\r\n"+
            "void main()\r\n"+
            "{\r\n"+
            "     gl_Position = modelViewProjectionMatrix * position;\r\n"+
            "}\r\n"+
            "");

        // With SELF_SHADOWS the red channel carries window depth for the later comparisons;
        // otherwise a constant color is written whose red of 0.5 is below the 1.0 threshold the
        // floor stage tests.
        shaderText.put("ShadowFragment.glsl",
            ""+
            "void main()\r\n"+
            "{\r\n"+
            " #if SELF_SHADOWS \r\n"+
            "        gl_FragColor = vec4( gl_FragCoord.z, 0.0, 0.0, 1.0 ); \r\n"+
            "#else \r\n"+
            "    gl_FragColor = vec4(0.5, 1.0, 1.0, 1.0 );\r\n"+
            "#endif \r\n"+
            "}\r\n"+
            "");

        // Floor vertex stage: projects into shadow-map space, divides st by w once per vertex, and
        // precomputes 8 jittered sample points packed two per vec4 (st and pq), so the fragment
        // stage does no coordinate math. Offsets are odd multiples of rad/7 in s and three times
        // larger in t, reaching plus or minus rad and 3*rad.
        shaderText.put("FloorVertex.glsl",
            ""+
            "precision mediump float; \r\n"+
            "attribute vec4 position; \r\n"+
            "uniform mat4 modelViewProjectionMatrix; \r\n"+
            "uniform mat4 shadowTransformMatrix; \r\n"+
            "varying vec4 shadowCoord0; \r\n"+
            "varying vec4 shadowCoord1; \r\n"+
            "varying vec4 shadowCoord2; \r\n"+
            "varying vec4 shadowCoord3; \r\n"+
            "const float v = 0.047; // (12.0/255.0) \r\n"+
            "const float rad = 0.005; \r\n"+
            "const float multiplier = v/8.0; \r\n"+
            "const float rad1 = rad/7.0; \r\n"+
            "const float rad3 = rad1*3.0; \r\n"+
            "const float rad5 = rad1*5.0; \r\n"+
            "const float rad7 = rad1*7.0; \r\n"+
            "const float trad1 = 3.0*rad1; \r\n"+
            "const float trad3 = 3.0*rad3; \r\n"+
            "const float trad5 = 3.0*rad5; \r\n"+
            "const float trad7 = 3.0*rad7; \r\n"+
            "void main () \r\n"+
            "{ \r\n"+
            "    vec4 coord = shadowTransformMatrix*position; \r\n"+
            "    coord.st = coord.st/coord.w; \r\n"+
            "    shadowCoord0.st = vec2( coord.s-rad7, coord.t-trad1); \r\n"+
            "    shadowCoord0.pq = vec2( coord.s+rad3, coord.t+trad7 ); \r\n"+
            "    shadowCoord1.st = vec2(  coord.s+rad7, coord.t-trad7); \r\n"+
            "    shadowCoord1.pq = vec2( coord.s+rad1, coord.t-trad3 ); \r\n"+
            "    shadowCoord2.st = vec2( coord.s-rad1, coord.t+trad3); \r\n"+
            "    shadowCoord2.pq = vec2( coord.s+rad5, coord.t+trad1 ); \r\n"+
            "    shadowCoord3.st = vec2( coord.s-rad3, coord.t-trad5); \r\n"+
            "    shadowCoord3.pq = vec2( coord.s-rad5, coord.t+trad5 ); \r\n"+
            "    gl_Position = modelViewProjectionMatrix * position; \r\n"+
            "} \r\n"+
            "");

        // Floor fragment: outputs black with alpha 3*sh. With SELF_SHADOWS each of the 8 taps
        // whose red is below 1.0 counts one; 8 hits with shadowFadingAlpha 1 give 8*0.005875=0.047
        // and alpha 0.141. Otherwise red values are summed, and the first three act as an early
        // exit: if they sum to 0 the other five are not sampled. SOLID is 0 in the text, so the
        // yellow/grey branch is compiled out.
        shaderText.put("FloorFragment.glsl",
            ""+
            "#define SOLID 0 \r\n"+
            "precision mediump float; \r\n"+
            "uniform sampler2D shadowMap; \r\n"+
            "varying vec4 shadowCoord0; \r\n"+
            "#if !SOLID \r\n"+
            "uniform float shadowFadingAlpha; \r\n"+
            "varying vec4 shadowCoord1; \r\n"+
            "varying vec4 shadowCoord2; \r\n"+
            "varying vec4 shadowCoord3; \r\n"+
            "const float v = 0.047; // (12.0/255.0) \r\n"+
            "const float multiplier = 0.005875; // v/8.0; \r\n"+
            "#endif \r\n"+
            "void main () \r\n"+
            "{ \r\n"+
            "#if !SOLID \r\n"+
            "#if SELF_SHADOWS \r\n"+
            "\tfloat sh = 0.0;\r\n"+
            "   if ( texture2D( shadowMap, shadowCoord0.st ).r<1.0 ) sh++; \r\n"+
            "   if ( texture2D( shadowMap, shadowCoord0.pq ).r<1.0 ) sh++; \r\n"+
            "   if ( texture2D( shadowMap, shadowCoord1.st ).r<1.0 ) sh++; \r\n"+
            "   if ( texture2D( shadowMap, shadowCoord1.pq ).r<1.0 ) sh++; \r\n"+
            "   if ( texture2D( shadowMap, shadowCoord2.st ).r<1.0 ) sh++; \r\n"+
            "   if ( texture2D( shadowMap, shadowCoord2.pq ).r<1.0 ) sh++; \r\n"+
            "   if ( texture2D( shadowMap, shadowCoord3.st ).r<1.0 ) sh++; \r\n"+
            "   if ( texture2D( shadowMap, shadowCoord3.pq ).r<1.0 ) sh++; \r\n"+
            "   sh *= multiplier*shadowFadingAlpha; \r\n"+
            "#else \r\n"+
            "\tfloat sh = \r\n"+
            "                 texture2D( shadowMap, shadowCoord0.st ).r \r\n"+
            "               + texture2D( shadowMap, shadowCoord0.pq ).r \r\n"+
            "               + texture2D( shadowMap, shadowCoord1.st ).r; \r\n"+
            "\tif ( sh > 0.0 ) \r\n"+
            "\t{ \r\n"+
            "     \t sh = ( sh + texture2D( shadowMap, shadowCoord1.pq ).r \r\n"+
            "               + texture2D( shadowMap, shadowCoord2.st ).r \r\n"+
            "               + texture2D( shadowMap, shadowCoord2.pq ).r \r\n"+
            "               + texture2D( shadowMap, shadowCoord3.st ).r \r\n"+
            "               + texture2D( shadowMap, shadowCoord3.pq ).r )*multiplier*shadowFadingAlpha; \r\n"+
            "    }  \r\n"+
            "#endif \r\n"+
            "\tgl_FragColor = vec4(0.0,0.0,0.0,3.0*sh); \r\n"+
            "#else \r\n"+
            "\tif ( texture2D(shadowMap, shadowCoord0.st).r==0.0 ) \r\n"+
            "\t    gl_FragColor = vec4(1.0,1.0,0.0,1.0); \r\n"+
            "\telse \r\n"+
            "\t    gl_FragColor = vec4(0.5,0.5,0.5,1.0); \r\n"+
            "#endif \r\n"+
            "} \r\n"+
            "");

        // Feature points: w is forced to 1 and size to 10 pixels; gl_PointSize only affects point
        // primitives.
        shaderText.put("FeatureVertex.glsl",
                "precision mediump float; \n" +
                "attribute vec4 position;\r\n"+
                "uniform mat4 modelViewProjectionMatrix;\r\n"+
                "void main()\r\n"+
                "{\r\n"+
                "     gl_Position = modelViewProjectionMatrix * vec4(position.xyz,1.0);\r\n"+
                "    gl_PointSize = 10.0;\r\n"+
                "}\r\n"+
                "");

        // Flat color taken straight from the uniform.
        shaderText.put("FeatureFragment.glsl",
                "precision mediump float; \n" +
                "uniform vec4 color;\r\n"+
                "void main()\r\n"+
                "{\r\n"+
                "     gl_FragColor = color; // Chartreuse color\r\n"+
                "}\r\n"+
                "");

        // Background quad: uv is transformed by uvTransform as a homogeneous point (z 0, w 1), so
        // the matrix can translate as well as scale or rotate the image.
        shaderText.put("ImageBGVertex.glsl",
            ""+
            "precision mediump float; \n" +
            "attribute vec4 position; \n" +
            "attribute vec2 uv; \n" +
            "uniform mat4 modelViewProjectionMatrix; \n" +
            " uniform mat4 uvTransform; \n" +
            " varying vec2 texCoord; \n" +
            "void main() \n" +
            "{ \n" +
            "gl_Position =  modelViewProjectionMatrix*position; \n" +
            "texCoord = (uvTransform * vec4(uv.s, uv.t, 0.0, 1.0)).st; \n" +
            "} \n" +
            "");

        // Picks the external video texture or the 2D texture by the video flag, then premultiplies
        // RGB by alpha; alpha replaces the texel's own alpha.
        shaderText.put("ImageBGFragment.glsl",
            ""+
            "#extension GL_OES_EGL_image_external : require\r\n"+
            "precision mediump float; \n" +
            "varying vec2 texCoord; \n" +
            "uniform sampler2D primaryTex; \n" +
            "uniform bool video; \n" +
            "uniform samplerExternalOES videoBGTex;\r\n"+
            "uniform float alpha; \n" +
            "void main() \n" +
            "{ \n" +
            "\tvec4 primary;\n" +
            "\tif ( video ) // Video BG \n" +
            "\t{ \n" +
            "\t\tprimary = texture2D(videoBGTex, texCoord); \n" +
            "\t} \n" +
            "\telse \n" +
            "\t{ \n" +
            "\t\tprimary = texture2D(primaryTex, texCoord); \n" +
            "} \n" +
            "   primary.rgb *= alpha; \n" +
            "   primary.a = alpha; \n" +
            "\tgl_FragColor = primary; \n" +
            "} \n" +
            "");



        // Both branches store the same two keys, so loadPrograms loads whichever point-light pair
        // this test picked.
        if (FAST_POINT_LIGHTS)
        {
        // Per-vertex variant: for six lights the vertex stage computes the direction and a
        // distance divided by distScale and clamped to 1..100, leaving only dot products to the
        // fragment stage.
        shaderText.put("PointLightVertex.glsl",
            ""+
            "precision highp float; \n" +
            "attribute vec4 position; \n" +
            "attribute vec2 uv; \n" +
            "attribute vec3 norm; \n" +
            "uniform mat4 modelViewMatrix; \n" +
            "uniform mat4 modelViewProjectionMatrix; \n" +
            "uniform mat4 normalMatrix; \n" +
            "varying vec2 texCoord; \n" +
            "varying vec3 normal; \n" +
            "uniform vec3 pointLight[7]; \n" +
            "uniform float distScale; \n" +
            "varying vec3 dir0; \n" +
            "varying float dist0; \n" +
            "varying vec3 dir1; \n" +
            "varying float dist1; \n" +
            "varying vec3 dir2; \n" +
            "varying float dist2; \n" +
            "varying vec3 dir3; \n" +
            "varying float dist3; \n" +
            "varying vec3 dir4; \n" +
            "varying float dist4; \n" +
            "varying vec3 dir5; \n" +
            "varying float dist5; \n" +

            "void main() \n" +
            "{ \n" +
            "\tgl_Position = modelViewProjectionMatrix * position; \n" +
            "\tnormal = (normalMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz; \n" +
            "\ttexCoord = uv; \n" +
            "\tvec4 fragPosition = modelViewMatrix * position; \n" +
            "\tdir0 = pointLight[0]-fragPosition.xyz; \n" +
            "\tdist0 = clamp(length(dir0)/distScale,1.0,100.0); \n" +
            "\tdir1 = pointLight[1]-fragPosition.xyz; \n" +
            "\tdist1 = clamp(length(dir1)/distScale,1.0,100.0); \n" +
            "\tdir2 = pointLight[2]-fragPosition.xyz; \n" +
            "\tdist2 = clamp(length(dir2)/distScale,1.0,100.0); \n" +
            "\tdir3 = pointLight[3]-fragPosition.xyz; \n" +
            "\tdist3 = clamp(length(dir3)/distScale,1.0,100.0); \n" +
            "\tdir4 = pointLight[4]-fragPosition.xyz; \n" +
            "\tdist4 = clamp(length(dir4)/distScale,1.0,100.0); \n" +
            "\tdir5 = pointLight[5]-fragPosition.xyz; \n" +
            "\tdist5 = clamp(length(dir5)/distScale,1.0,100.0); \n" +
            "} \n" +
            "");

            // Each light adds clamp(dot(normalize(dir),n)/dist, 0, 1); the sum is scaled by
            // pointLightIntensity, added to ambientPointLight and clamped to 0..1, and alpha is
            // set to 1.
            shaderText.put("PointLightFragment.glsl",
            ""+
            "precision highp float; \n" +
            "uniform vec4 color; // Material alpha is in color.a \n" +
            "uniform float ambientPointLight; \n" +
            "uniform float pointLightIntensity; \n" +
            "uniform sampler2D tex; \n" +
            "varying vec2 texCoord; \n" +
            "varying vec3 normal; \n" +
            "uniform bool isTextured; \n" +
            "varying vec3 dir0; \n" +
            "varying float dist0; \n" +
            "varying vec3 dir1; \n" +
            "varying float dist1; \n" +
            "varying vec3 dir2; \n" +
            "varying float dist2; \n" +
            "varying vec3 dir3; \n" +
            "varying float dist3; \n" +
            "varying vec3 dir4; \n" +
            "varying float dist4; \n" +
            "varying vec3 dir5; \n" +
            "varying float dist5; \n" +
            "void main() \n" +
            "{ \n" +
            "\tvec4 currColor; \n" +
            "\tif ( isTextured ) \n" +
            "\t\tcurrColor = texture2D(tex,texCoord)*color; \n" +
            "\telse \n" +
            "\t\tcurrColor = color;  \n" +
            "\tfloat sum = 0.0; \n" +
            "\tvec3 n; \n" +
            "\tvec3 dir; \n" +
            "\tn = normalize(normal); \n" +
            "\t\tdir = normalize(dir0); \n" +
            "\t\tsum += clamp( dot(dir,n)/dist0, 0.0, 1.0); \n" +
            "\t\tdir = normalize(dir1); \n" +
            "\t\tsum += clamp( dot(dir,n)/dist1, 0.0, 1.0); \n" +
            "\t\tdir = normalize(dir2); \n" +
            "\t\tsum += clamp( dot(dir,n)/dist2, 0.0, 1.0); \n" +
            "\t\tdir = normalize(dir3); \n" +
            "\t\tsum += clamp( dot(dir,n)/dist3, 0.0, 1.0); \n" +
            "\t\tdir = normalize(dir4); \n" +
            "\t\tsum += clamp( dot(dir,n)/dist4, 0.0, 1.0); \n" +
            "\t\tdir = normalize(dir5); \n" +
            "\t\tsum += clamp( dot(dir,n)/dist5, 0.0, 1.0); \n" +
            "\tcurrColor.rgb *= clamp( (ambientPointLight+pointLightIntensity*sum), 0.0, 1.0 ); \n" +
            "\tcurrColor.a = 1.0; \n" +
            "\tgl_FragColor = currColor; \n" +
            "} \n" +
            "");



        }
        else
        {
            // Per-fragment variant: only eye-space position, the normal (through normalMatrix with
            // w=0) and uv are passed on; the lights are evaluated in the fragment stage.
            shaderText.put("PointLightVertex.glsl",
                ""+
                "precision highp float; \n" +
                "attribute vec4 position; \n" +
                "attribute vec2 uv; \n" +
                "attribute vec3 norm; \n" +
                "uniform mat4 modelViewMatrix; \n" +
                "uniform mat4 modelViewProjectionMatrix; \n" +
                "uniform mat4 normalMatrix; \n" +
                "varying vec2 texCoord; \n" +
                "varying vec3 normal; \n" +
                "varying vec4 fragPosition; \n" +
                "void main() \n" +
                "{ \n" +
                "\tgl_Position = modelViewProjectionMatrix * position; \n" +
                "\tfragPosition = modelViewMatrix * position; \n" +
                "\tnormal = (normalMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz; \n" +
                "\ttexCoord = uv; \n" +
                "} \n" +
                "");

            // Sums max(dot,0)/clamp(length*distScale,1,100) over pointLight[0..3]: a light 2 units
            // straight above a surface with distScale 1 adds 1/2=0.5, while one 0.5 away adds 1
            // because the divisor is clamped to 1. The total goes through ambient plus intensity
            // times sum, clamped, with alpha set to 1.
            shaderText.put("PointLightFragment.glsl",
            ""+
            "precision highp float; \n" +
            "uniform vec4 color; // Material alpha is in color.a \n" +
            "uniform float ambientPointLight; \n" +
            "uniform float pointLightIntensity; \n" +
            "uniform float distScale; \n" +
            "uniform sampler2D tex; \n" +
            "varying vec2 texCoord; \n" +
            "varying vec3 normal; \n" +
            "varying vec4 fragPosition; \n" +

            "uniform vec3 pointLight[10]; \n" +
            "uniform bool isTextured; \n" +
            "void main() \n" +
            "{ \n" +
            "\tvec4 currColor; \n" +
            "\tif ( isTextured ) \n" +
            "\t\tcurrColor = texture2D(tex,texCoord)*color; \n" +
            "\telse \n" +
            "\t\tcurrColor = color;  \n" +
            "\tfloat sum = 0.0; \n" +
            "\tvec3 n; \n" +
            "\tvec3 dir; \n" +
            "\tvec3 pos; \n" +
            "\tn = normalize(normal); \n" +
            "\t\tpos = fragPosition.xyz; \n" +
            "\t\tdir = pointLight[0]-pos; \n" +
            "\t\tsum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
            "\t\tdir = pointLight[1]-pos; \n" +
            "\t\tsum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
            "\t\tdir = pointLight[2]-pos; \n" +
            "\t\tsum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
            "\t\tdir = pointLight[3]-pos; \n" +
            "\t\tsum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
            "\tcurrColor.rgb *= clamp( (ambientPointLight+pointLightIntensity*sum), 0.0, 1.0 ); \n" +
            "\tcurrColor.a = 1.0; \n" +
            "\tgl_FragColor = currColor; \n" +
            "} \n" +
            "");

    }

        // Controller vertex stage: the normal goes through a 3x3 normalTransform and no eye-space
        // position is passed on, so the fragment lighting uses fixed directions only.
        shaderText.put("ControllerVertex.glsl",
            ""+
            "precision highp float; \n" +
            "attribute vec4 position; \n" +
            "attribute vec2 uv; \n" +
            "attribute vec3 norm;\r\n"+
            "uniform mat4 modelViewProjectionMatrix; \n" +
            " uniform mat3 normalTransform; \n" +
            " varying vec2 texCoord; \n" +
            "varying vec3 normal; \n" +
            "void main() \n" +
            "{ \n" +
            "\tgl_Position =  modelViewProjectionMatrix*position; \n" +
            "\ttexCoord = uv; \n" +
            "\tnormal = normalTransform*norm; \n" +
            "} \n" +
            "");

            // Adds a fixed highlight: the constant eye (0,0,-1) is reflected about the normal,
            // dotted with the normalized constant light, floored at 0, and 0.3*d*d is added to
            // RGB. Perfect alignment adds 0.3 to each channel; alpha comes from the texture
            // unchanged.
            shaderText.put("ControllerFragment.glsl",
            ""+
            "precision mediump float; \n" +
            "varying vec2 texCoord; \n" +
            "varying vec3 normal; \n" +
            "uniform sampler2D primaryTex; \n" +
            "const vec3 eye = vec3( 0.0, 0.0, -1.0 );\n"+
            "const vec3 light = vec3( -1.0, -2.0, -1.0 );\n"+
            "const float spec = 0.3;\n"+
            "void main() \n" +
            "{ \n" +
            "vec4 color = texture2D(primaryTex, texCoord); \n" +
            "vec3 reflectDir = reflect( eye, normalize(normal) ); \n" +
            "float d = max( dot( reflectDir, normalize(light) ), 0.0 ); \n" +
            "color.rgb += spec*pow(d,2.0); \n" +
            "gl_FragColor = color; \n" +
            "} \n" +
            "");


        // Lattice vertex stage: each quad vertex is scaled about its own center attribute by
        // quadScale (1 keeps the size, 0 collapses it to the center), while fragPosition keeps the
        // untransformed, unscaled position, so the fragment distance test does not depend on the
        // scale.
        shaderText.put("LatticeVertex.glsl",
            ""+
                "precision highp float; \n "+
                "attribute vec4 position; \n "+
                "attribute vec2 uv; \n "+
                "attribute vec3 center; \n "+
                "uniform mat4 modelViewProjectionMatrix; \n "+
                "uniform float du, dv; \n "+
                "uniform float quadScale; \n "+
                "varying vec2 texCoord; \n "+
                "varying vec4 fragPosition; \n "+
                "\n "+
                "void main() \n "+
                "{ \n "+
                "\tvec3 scaledPos = center + (position.xyz-center)*quadScale;\n "+
                "\tvec4 scaledVec4 = vec4( scaledPos.x, scaledPos.y, scaledPos.z, 1.0 );  \n "+
                "\tgl_Position = modelViewProjectionMatrix * scaledVec4; \n "+
                "\tfragPosition = position; \n "+
                "\ttexCoord = uv + vec2(du,dv); \n "+
                "} \n"+
                "");

            // When a>=0, alpha fades radially from centerPosition: alpha1 inside rad0, alpha0
            // beyond rad1, linear between; rad0=1, rad1=3 and distance 2 give b=0.5, the mean of
            // the two. If color.a>0 that factor blends toward color.rgb instead and alpha is left
            // alone. When a<0 the texel is premultiplied and multiplied by color. The result is
            // scaled by quadAlpha.
            shaderText.put("LatticeFragment.glsl",
                ""+
            "precision highp float; \n "+
                "varying vec2 texCoord; \n "+
                "varying vec4 fragPosition; \n "+
                "uniform sampler2D latticeTex; \n "+
                "uniform vec4 color; \n "+
                "uniform float alpha0; \n "+
                "uniform float alpha1; \n "+
                "uniform float rad0; \n "+
                "uniform float rad1; \n "+
                "uniform float a; \n "+
                "uniform float quadAlpha; \n "+
                "uniform vec4 centerPosition; \n "+
                "void main() \n "+
                "{ \n "+
                "\tvec4 currColor = texture2D(latticeTex,texCoord); \n "+
                "\tfloat cascadeAlpha = 1.0; \n "+
                "\tif ( a>=0.0 ) \n "+
                "\t{ \n "+
                "\t\tfloat dist = length(fragPosition-centerPosition); \n "+
                "\t\tif ( dist<=rad0 ) \n "+
                "\t\t\tcascadeAlpha = alpha1; \n "+
                "\t\telse \n "+
                "\t\tif ( dist>=rad1 ) \n "+
                "\t\t\tcascadeAlpha = alpha0; \n "+
                "\t\telse \n "+
                "\t\t{ \n "+
                "\t\t\tfloat b = (dist-rad0)/(rad1-rad0); \n "+
                "\t\t\tcascadeAlpha = alpha1*(1.0-b)+alpha0*b; \n "+
                "\t\t} \n "+
                "\t\tif ( color.a>0.0 ) \n "+
                "\t\t{ \n "+
                "\t\t\tcurrColor.rgb = mix( currColor.rgb, color.rgb, cascadeAlpha ); \n "+
                "\t\t\tcascadeAlpha = 1.0; \n "+
                "\t\t} \n "+
                "\t\tcurrColor.a *= cascadeAlpha; \n "+
                "\t\tcurrColor.rgb *= currColor.a; \n "+
                "\t} \n "+
                "\telse \n "+
                "\t{ \n "+
                "\t\tcurrColor.rgb *= currColor.a; \n "+
                "\t\tcurrColor *= color;  \n "+
                "\t} \n "+
                "\tgl_FragColor = currColor*quadAlpha; \n "+
                "} \n"+
                "");


        // Spline vertex stage: texture scrolling is weighted per vertex by kUV, so du,dv move
        // coordinates only where kUV is nonzero (kUV=(1,0) scrolls s only); alphaSpline is
        // interpolated to the fragment stage.
        shaderText.put("SplineVertex.glsl",
                        ""+
            "//  Vertex shader for spline rendering \n"+
            "precision highp float; \n "+
            "attribute vec4 position; \n "+
            "attribute vec2 uv; \n "+
            "attribute vec2 kUV; \n "+
            "attribute float alphaSpline; \n "+
            "uniform mat4 modelViewProjectionMatrix; \n "+
            "uniform float du, dv; \n "+
            "varying vec2 texCoord; \n "+
            "varying float alpha; \n "+
            "void main() \n "+
            "{ \n "+
            "\tgl_Position = modelViewProjectionMatrix * position; \n "+
            "\ttexCoord = uv + vec2(du*kUV.x,dv*kUV.y); \n "+
            "\talpha = alphaSpline; \n "+
            "} \n"+
            "");

        // Alpha is texture alpha times color.a times the interpolated alpha, RGB is premultiplied,
        // and fragments under 0.01 alpha are discarded, so they write neither color nor depth.
        shaderText.put("SplineFragment.glsl",
                        ""+
            "precision highp float; \n "+
            "uniform sampler2D tex; \n "+
            "uniform vec4 color; \n "+
            "varying vec2 texCoord; \n "+
            "varying float alpha; \n "+
            "void main() \n "+
            "{ \n "+
            "\tvec4 currColor = texture2D(tex,texCoord)*color; \n "+
            "\tcurrColor.a *= alpha; \n "+
            "\tcurrColor.rgb *= currColor.a; \n "+
            "   if ( currColor.a<0.01 ) \n "+
            " \t   discard; \n "+
            "  else \n "+
            "\t\tgl_FragColor = currColor; \n "+
            "} \n"+
            "");

        // Greenscreen vertex stage: plain transform with uv passed through unchanged.
        shaderText.put("VertexShaderGreenscreen2.0.glsl",
                "precision mediump float; \n " +
                        "attribute vec4 position; \n " +
                        "attribute vec2 uv; \n " +
                        "attribute vec3 norm; \n " +
                        "uniform mat4 modelViewProjectionMatrix; \n " +
                        "varying  vec2 texCoord; \n " +
                        "void main() \n " +
                        "{ \n " +
                        "\tgl_Position = modelViewProjectionMatrix * position; \n " +
                        "\ttexCoord = uv; \n " +
                        "} \n" +
                        "");

        // Chroma key: the pixel is converted to two chroma values and its distance to
        // chromaKey.rg, minus similarity, is the base mask; alpha is clamp(mask/smoothness,0,1)
        // raised to 1.5. similarity 0.1, smoothness 0.1 and distance 0.15 give 0.5 to the 1.5,
        // about 0.354. Below alpha 0.9 the color is pulled toward its luminance grey by the same
        // curve using spill. t is flipped before STMatrixGS.
        shaderText.put("GreenscreenShader2.0.glsl",
                        ""+
                "#extension GL_OES_EGL_image_external : require\r\n"+
                        "precision mediump float; \n "+
                        "varying vec2 texCoord; \n"+
                        "//out vec4 fragColor; \n "+
                        "uniform samplerExternalOES videoTexGS;\r\n"+
                        "uniform vec3 chromaKey; \n "+
                        "uniform float similarity; \n "+
                        "uniform float smoothness; \n "+
                        "uniform float spill; \n "+
                        "uniform mat4 STMatrixGS;\r\n"+
                        "// From https://github.com/libretro/glsl-shaders/blob/master/nnedi3/shaders/rgb-to-yuv.glsl \n "+
                        "vec2 RGBtoUV(vec3 rgb) \n "+
                        "{  \n "+
                        "\treturn vec2(  \n "+
                        "\t\t rgb.r*-0.169 + rgb.g*-0.331 + rgb.b*0.5 + 0.5,  \n "+
                        "rgb.r*0.5 + rgb.g*-0.419 + rgb.b*-0.081 + 0.5  \n "+
                        "\t);  \n "+
                        "}  \n "+
                        "vec4 ProcessChromaKey(vec4 rgba) \n"+
                        "{  \n "+
                        "\tfloat chromaDist = distance(RGBtoUV(rgba.rgb), chromaKey.rg );  \n "+
                        "\tfloat baseMask = chromaDist - similarity; \n "+
                        "\tfloat fullMask = pow(clamp(baseMask / smoothness, 0.0, 1.0), 1.5); \n "+
                        "\trgba.a = fullMask; \n "+
                        "\tif ( fullMask<0.9 ) \n "+
                        "\t{ \n "+
                        "\t\tfloat spillVal = pow(clamp(baseMask / spill, 0.0, 1.0), 1.5); \n "+
                        "\t\tfloat desat = clamp(rgba.r*0.2126 + rgba.g*0.7152 + rgba.b*0.0722, 0.0, 1.0 ); \n "+
                        "\t\trgba.rgb = mix(vec3(desat, desat, desat), rgba.rgb, spillVal); \n "+
                        "\t} \n "+
                        "\treturn rgba; \n "+
                        "} \n "+
                        "void main() \n"+
                        "{ \n"+
                        "\tvec2 t = (STMatrixGS*vec4(clamp(texCoord.s,0.0,1.0), 1.0-clamp(texCoord.t,0.0,1.0), 0.0, 1.0)).st;\r\n"+
                        "\tvec4 currColor = texture2D(videoTexGS,t); \n "+
                        "\tgl_FragColor = ProcessChromaKey(currColor); \n"+
                        "} \n"+
                        "");


    }

    /**
     * Captures current scene and device state into the preprocessor table; shaders pick it up only
     * when next compiled. Must run before getPreprocessorVariable, which cannot parse a name that
     * was never set.
     */
    public static void setAllPreprocessorVariables()
    {
        // With no model loaded, FILTERS and DUDV are 0, so the filter blocks compile out.
        setPreprocessorVariable("FILTERS",Lepton.MODEL==null?0:Lepton.MODEL.hasFilterMaterials);
        setPreprocessorVariable("DUDV", Lepton.MODEL==null?0:Lepton.MODEL.hasDUDV);
        // REFLECTED_LIGHTMAP selects lighting from one cube lookup by the normal; 0 compiles the
        // eye-vector reflection path and the fragPosition varying.
        setPreprocessorVariable("REFLECTED_LIGHTMAP",Lepton.REFLECTED_LIGHTMAP);
        setPreprocessorVariable("USE_ISLIT_UNIFORM",(Lepton.USE_ISLIT_UNIFORM?1:0));
        // DIFFUSE_IN_LIGHTMAP=1 uses L.r directly as the diffuse multiplier instead of
        // min(ambient+diffuse*L.r, 1).
        setPreprocessorVariable("DIFFUSE_IN_LIGHTMAP",(Lepton.DIFFUSE_IN_LIGHTMAP?1:0));
        // ACCU_MEASURE=1 selects the two-channel depth encoding in the depth vertex stage.
        setPreprocessorVariable("ACCU_MEASURE",(Lepton.ACCU_MEASURE?1:0));
        // NORMALIZE_NORMALS is 1 only for one exact Build.MODEL string; it makes the lightmap
        // lookup normalize the interpolated normal first.
        setPreprocessorVariable("NORMALIZE_NORMALS", Build.MODEL.equals("Nexus 10")?1:0);
        // GRADIENT=1 makes fog and reflection fade toward gradientTex sampled at the pixel's
        // screen position instead of bgcolor.
        setPreprocessorVariable("GRADIENT", Gradient.IS_SET?1:0);
        // FOG=1 compiles the fog blocks: window depth is mapped back to NDC as 2z-1 and linearized
        // as 2nf/(f+n-d(f-n)); with fogZNear 1, fogZFar 100 and z 0.5 that is 200/101, about 1.98.
        // The result, rescaled between fogNear and fogFar, decides how far the color moves toward
        // the background.
        setPreprocessorVariable("FOG",  Fog.FOG_ENABLED?1:0);
        // ISLIT is the inverse of SCENE_UNLIT; 0 removes the whole lighting block, so unlit scenes
        // do no cube-map lookups.
        setPreprocessorVariable("ISLIT",  !LeptonMaterial.SCENE_UNLIT?1:0);
        // SELF_SHADOWS=1 compiles the depth output of the shadow stage, the 8-tap comparison with
        // bias 0.005 in the main stage, and the counted taps in the floor stage.
        setPreprocessorVariable("SELF_SHADOWS",  Lepton.SELF_SHADOWS?1:0);
    }

   /**
    * Overwrites any earlier value; the number is stored as text so getShaderText can paste it into
    * a #define.
    */
   public static void setPreprocessorVariable(String name,int state)
    {
        preproc.put(name,state+"");
    }

    /**
     * For a name that was never set, get returns null and Integer.parseInt throws
     * NumberFormatException.
     */
    public static int getPreprocessorVariable(String name)
    {
        return Integer.parseInt(preproc.get(name));
    }

    /**
     * Makes a program current and applies its fixed sampler and default settings. A repeated call
     * with the same index returns at once, so nothing set here is reapplied until the index
     * changes or the cache is cleared.
     */
    public static void useProgram( int prIndex )
    {
        // The cache is keyed only by index, so after a program at the same index is rebuilt the
        // caller must reset activeProgramIndex, as loadPrograms, reloadMain and resetProgram do.
        if ( prIndex==activeProgramIndex ) return;
        activeProgramIndex = prIndex;
        GLES20.glUseProgram(program[prIndex]);
        // Locations are fetched for the handle just made current, before any of the setters below
        // run.
        Uniforms.uniform[prIndex].getUniformLocations(Shaders.program[activeProgramIndex],prIndex) ;
        if ( prIndex==MAIN_SHADER )
        {
            // Sampler texture units and default factors of the main shader
            Uniforms.setUniform1i(6,0);
            Uniforms.setUniform1i(11,1);
            Uniforms.setUniform1i(7,2);
            Uniforms.setUniform1i(16,7);
            Uniforms.setUniform1i(18,5);
            Uniforms.setUniform1i(25,6);
            Uniforms.setUniform1f(12,0.0f);
            Uniforms.setUniform1f(13,0.0f);
            Uniforms.setUniform1f(29,1.0f);
            Uniforms.setUniform1f(30,1.0f);

            if ( Lepton.SELF_SHADOWS )
            {
                // Slot 33 receives 1 only when FloorShadow holds a nonzero texture id, so it stays
                // 0 until a shadow texture exists.
                int on = (FloorShadow.shadowTexID[0]==0?0:1);
                Uniforms.setUniform1i(33,on);
                if ( on>0 )
                {
                    // Bind the texture to its array
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 10);
                    // Texture unit 10 is bound here and the same number 10 is given to slot 32
                    // just below; the two must change together or the sampler reads another unit.
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, FloorShadow.shadowTexID[0]);
                    // Pass in the texture value
                    Uniforms.setUniform1i(32,10);
                    // The shadow projection is sent only when the main program is selected, so a
                    // changed projection reaches the shader on the next switch or resetProgram.
                    Uniforms.setUniformMatrix4x4(31,FloorShadow.textureProjectionModelView );
                }
            }

            // Post-processing uniforms are fetched only when post shaders exist, since
            // getShaderText appends their code to the source only under the same flag.
            if ( Lepton.POST_PROC_SHADERS )
            {
                if  ( ShaderPostProc.postShaders!=null )
                    ShaderPostProc.getUniforms();
            }
        }
        else if ( prIndex==REFLECTION_SHADER )
        {
            Uniforms.setUniform1i(6,0);
            Uniforms.setUniform1i(7,2);
            Uniforms.setUniform1i(25,6);
        }
        else if ( prIndex==POINT_LIGHT_SHADER )
        {
            Uniforms.setUniform1i(4,0);
        }
        else if ( prIndex==VIDEO_SHADER )
        {
            Uniforms.setUniform1i(18,5);
        }
    }

    /**
     * Forces the current program's setup to run again by clearing both caches and reselecting it.
     * If nothing is active, tmp is -1, useProgram(-1) matches the cleared cache and returns, so
     * nothing happens.
     */
    public static void resetProgram()
    {
        int tmp=activeProgramIndex;
        activeProgramIndex=-1;
        // Uniforms keeps its own active index, cleared alongside this one.
        Uniforms.activePrIndex=-1;
        useProgram(tmp);
    }

    /**
     * Rebuilds all programs only if the compiled flags differ from current scene state. It needs
     * the preprocessor table filled and Lepton.MODEL non-null, because the reads below parse the
     * table and the comparison dereferences MODEL directly.
     */
    public static void loadProperProgram()
    {
        int filters=getPreprocessorVariable("FILTERS");
        int dudv=getPreprocessorVariable("DUDV");
        int gradient=getPreprocessorVariable("GRADIENT");
        int fog=getPreprocessorVariable("FOG");
        int isLit=getPreprocessorVariable("ISLIT");
        int selfShadows=getPreprocessorVariable("SELF_SHADOWS");
        Log.w(TAG,"***** loadProperProgram() preproc fog="+fog+" (Fog.FOG_ENABLED?1:0)="+(Fog.FOG_ENABLED?1:0)+" (Lepton.SELF_SHADOWS?1:0)="+(Lepton.SELF_SHADOWS?1:0));
        // Six flags are compared; turning fog on while the table still holds FOG 0 makes fog
        // differ from 1, and everything is recompiled.
        if ( ( filters!=Lepton.MODEL.hasFilterMaterials) || ( gradient!=(Gradient.IS_SET?1:0)) || ( dudv!=Lepton.MODEL.hasDUDV) || ( fog!=(Fog.FOG_ENABLED?1:0)) || ( isLit!=(!LeptonMaterial.SCENE_UNLIT?1:0))  || ( selfShadows!=(Lepton.SELF_SHADOWS?1:0)) )
        {
            // The table is refreshed before loadPrograms so the new sources carry the new defines.
            setAllPreprocessorVariables();
            Log.w(TAG,"***** Load shaders");
            Log.w("Shaders","***** Load shaders");

            loadPrograms();
            // Uniforms.init runs after the handles change and before useProgram, which reads
            // Uniforms.uniform[MAIN_SHADER].
            Uniforms.init();
            useProgram(MAIN_SHADER); // Use main shaders
        }
    }

    /**
     * Rebuilds only the main program, with the defines already in the table; other programs keep
     * their handles.
     */
    public static void reloadMain()
    {
        if ( GLES20.glIsProgram(program[MAIN_SHADER]) )
            GLES20.glDeleteProgram(program[MAIN_SHADER]);
        program[MAIN_SHADER] = loadShaders(MAIN_SHADER,"VertexShader.glsl", "LeptonShader.glsl");
        Log.e(TAG,"Reloaded program[MAIN_SHADER]="+program[MAIN_SHADER]);
        Uniforms.init();
        // The new handle sits at the same index, so the cache is cleared or useProgram would
        // return without selecting it.
        activeProgramIndex=-1;
        useProgram(MAIN_SHADER); // Use main shaders
    }

    /**
     * Rebuilds every program the renderer uses, deleting the earlier handle at each index first so
     * relinking does not pile up GL objects. Like every GLES20 call here, it must run on the
     * thread that owns the GL context.
     */
    public static void loadPrograms()
    {
        if ( GLES20.glIsProgram(program[MAIN_SHADER]) ) GLES20.glDeleteProgram(program[MAIN_SHADER]);
        program[MAIN_SHADER] = loadShaders(MAIN_SHADER,"VertexShader.glsl", "LeptonShader.glsl");
        if ( LOG ) Log.w(TAG,"program[MAIN_SHADER]="+program[MAIN_SHADER]);
        if ( GLES20.glIsProgram(program[REFLECTION_SHADER]) ) GLES20.glDeleteProgram(program[REFLECTION_SHADER]);
        program[REFLECTION_SHADER] = loadShaders(REFLECTION_SHADER,"ReflectionVertex.glsl", "ReflectionFragment.glsl");
        if ( LOG ) Log.w(TAG,"program[REFLECTION_SHADER]="+program[REFLECTION_SHADER]);
        if ( GLES20.glIsProgram(program[TEXTURE_SHADER]) ) GLES20.glDeleteProgram(program[TEXTURE_SHADER]);
        program[TEXTURE_SHADER] = loadShaders(TEXTURE_SHADER,"TextureVertex.glsl", "TextureFragment.glsl");
        if ( LOG ) Log.w(TAG,"program[TEXTURE_SHADER]="+program[TEXTURE_SHADER]);
        if ( GLES20.glIsProgram(program[TANGO_SHADER]) ) GLES20.glDeleteProgram(program[TANGO_SHADER]);
        program[TANGO_SHADER] = loadShaders(TANGO_SHADER,"TangoVertex.glsl", "TangoFragment.glsl");
        if ( LOG ) Log.w(TAG,"program[TANGO_SHADER]="+program[TANGO_SHADER]);
        // The depth-view program is built only under REAL_OCCLUSION; otherwise its slot keeps
        // whatever handle it held before, or 0.
        if ( Lepton.REAL_OCCLUSION )
        {
            if (GLES20.glIsProgram(program[TANGO_DEPTH_SHADER])) GLES20.glDeleteProgram(program[TANGO_DEPTH_SHADER]);
            program[TANGO_DEPTH_SHADER] = loadShaders(TANGO_DEPTH_SHADER, "TangoVertex.glsl", "TangoDepthFragment.glsl");
            if (LOG) Log.w(TAG, "program[TANGO_DEPTH_SHADER]=" + program[TANGO_DEPTH_SHADER]);
        }
        if ( GLES20.glIsProgram(program[DEPTH_SHADER]) ) GLES20.glDeleteProgram(program[DEPTH_SHADER]);
        program[DEPTH_SHADER] = loadShaders(DEPTH_SHADER,"DepthVertex.glsl", "DepthFragment.glsl");
        if ( LOG ) Log.w(TAG,"program[DEPTH_SHADER]="+program[DEPTH_SHADER]);
        if ( GLES20.glIsProgram(program[VIDEO_SHADER]) ) GLES20.glDeleteProgram(program[VIDEO_SHADER]);
        // Reuses the main vertex stage, so the video program takes the same placement and
        // texture-offset uniforms.
        program[VIDEO_SHADER] = loadShaders(VIDEO_SHADER,"VertexShader.glsl", "VideoFragment.glsl");
        if ( LOG ) Log.w(TAG,"program[VIDEO_SHADER]="+program[VIDEO_SHADER]);
        if ( GLES20.glIsProgram(program[SHADOW_SHADER]) ) GLES20.glDeleteProgram(program[SHADOW_SHADER]);
        program[SHADOW_SHADER] = loadShaders(SHADOW_SHADER,"ShadowVertex.glsl", "ShadowFragment.glsl");
        if ( LOG ) Log.w(TAG,"program[SHADOW_SHADER]="+program[SHADOW_SHADER]);
        if ( GLES20.glIsProgram(program[FLOOR_SHADER]) ) GLES20.glDeleteProgram(program[FLOOR_SHADER]);
        program[FLOOR_SHADER] = loadShaders(FLOOR_SHADER,"FloorVertex.glsl", "FloorFragment.glsl");
        if ( LOG ) Log.w(TAG,"program[FLOOR_SHADER]="+program[FLOOR_SHADER]);

        if ( GLES20.glIsProgram(program[ARCORE_FEATURE_SHADER]) ) GLES20.glDeleteProgram(program[ARCORE_FEATURE_SHADER]);
        program[ARCORE_FEATURE_SHADER] = loadShaders(ARCORE_FEATURE_SHADER,"FeatureVertex.glsl", "FeatureFragment.glsl");
        if ( LOG ) Log.w(TAG,"program[ARCORE_FEATURE_SHADER]="+program[ARCORE_FEATURE_SHADER]);

        if ( GLES20.glIsProgram(program[POINT_LIGHT_SHADER]) ) GLES20.glDeleteProgram(program[POINT_LIGHT_SHADER]);
        program[POINT_LIGHT_SHADER] = loadShaders(POINT_LIGHT_SHADER,"PointLightVertex.glsl","PointLightFragment.glsl");
        if ( LOG ) Log.w(TAG,"program[POINT_LIGHT_SHADER]="+program[POINT_LIGHT_SHADER]);

        if ( GLES20.glIsProgram(program[IMAGEBG_SHADER]) ) GLES20.glDeleteProgram(program[IMAGEBG_SHADER]);
        program[IMAGEBG_SHADER] = loadShaders(IMAGEBG_SHADER,"ImageBGVertex.glsl","ImageBGFragment.glsl");
        if ( LOG ) Log.w(TAG,"program[IMAGEBG_SHADER]="+program[IMAGEBG_SHADER]);

        if ( GLES20.glIsProgram(program[CONTROLLER_SHADER]) ) GLES20.glDeleteProgram(program[CONTROLLER_SHADER]);
        program[CONTROLLER_SHADER] = loadShaders(CONTROLLER_SHADER,"ControllerVertex.glsl","ControllerFragment.glsl");
        if ( LOG ) Log.w(TAG,"program[CONTROLLER_SHADER]="+program[CONTROLLER_SHADER]);

        if ( GLES20.glIsProgram(program[LATTICE_SHADER]) ) GLES20.glDeleteProgram(program[LATTICE_SHADER]);
        program[LATTICE_SHADER] = loadShaders(LATTICE_SHADER,"LatticeVertex.glsl","LatticeFragment.glsl");
        if ( LOG ) Log.w(TAG,"program[LATTICE_SHADER]="+program[LATTICE_SHADER]);

        if ( GLES20.glIsProgram(program[SPLINE_SHADER]) ) GLES20.glDeleteProgram(program[SPLINE_SHADER]);
        program[ SPLINE_SHADER] = loadShaders(SPLINE_SHADER,"SplineVertex.glsl","SplineFragment.glsl");

        if ( GLES20.glIsProgram(program[GREENSCREEN_SHADER]) ) GLES20.glDeleteProgram(program[GREENSCREEN_SHADER]);
        program[ GREENSCREEN_SHADER] = loadShaders(GREENSCREEN_SHADER,"VertexShaderGreenscreen2.0.glsl","GreenscreenShader2.0.glsl");

        if ( LOG ) Log.w(TAG,"program[SPLINE_SHADER]="+program[SPLINE_SHADER]);

        // Both caches are cleared because every handle just changed and none was made current
        // here; the next useProgram does the full setup.
        Uniforms.activePrIndex=-1;
        activeProgramIndex=-1;

    }

    /**
     * Assembles the final source: version line, one define per table entry, the stored text, then
     * post-processing code. Hashtable enumeration order is unspecified, but each define names a
     * different macro, so the order does not matter.
     */
    private static String getShaderText(String filename)
    {
        try
        {
            String src = "";
            src = shaderText.get(filename);

            String decl =  "";
            // GLSL ES requires the version directive before anything except comments and
            // whitespace, so it goes first.
            decl += "#version 100\n";
            Enumeration<String> keys = preproc.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                decl += "#define "+key+" "+preproc.get(key)+"\n";
            }

            String shader = decl+src;


            // Applied to every text this method returns, vertex and fragment stages alike.
            if ( Lepton.POST_PROC_SHADERS )
                shader = ShaderPostProc.addPostShaders(shader);

            return shader;
        }
        catch (Exception e) { Log.e(TAG, "Exception on reading shader "+filename); }
       // Reached only after an exception, which is logged with the file name; the empty source is
       // then compiled as it is.
       return "";
    }

    /**
     * Returns a program handle for one source pair, with attribute locations fixed by shaderIndex
     * so vertex data can be bound to constant indexes without querying.
     */
    public static int loadShaders( int shaderIndex, String vertex, String fragment)
    {
        Log.w(TAG,"Load shaders "+vertex+" "+fragment);
        int prog = GLES20.glCreateProgram();                 // create empty OpenGL ES Program
        String vShader = getShaderText(vertex);
        String fShader = getShaderText(fragment);
        int vs = compileShader( vShader , GLES20.GL_VERTEX_SHADER );
        int fs = compileShader( fShader , GLES20.GL_FRAGMENT_SHADER );
        GLES20.glAttachShader(prog, vs);             // add the vertex shader to program
        GLES20.glAttachShader(prog, fs);           // add the fragment shader to program
        // position is always location 0; bindings must come before glLinkProgram, because they
        // take effect only at link time.
        GLES20.glBindAttribLocation( prog,0, "position" );
        // Location 1 is uv for the listed indexes; any attribute not bound here gets whatever
        // location the linker assigns.
        if ( shaderIndex==MAIN_SHADER || shaderIndex==TEXTURE_SHADER  || shaderIndex==POINT_LIGHT_SHADER || shaderIndex==REFLECTION_SHADER || shaderIndex==CONTROLLER_SHADER || shaderIndex==TANGO_SHADER || shaderIndex==LATTICE_SHADER || shaderIndex==IMAGEBG_SHADER || shaderIndex==SPLINE_SHADER || shaderIndex==GREENSCREEN_SHADER ) GLES20.glBindAttribLocation( prog,1, "uv" );
        // Location 2 means different attributes per program: norm here, center for the lattice
        // program, kUV for the spline program, so vertex setup must match the program in use.
        if ( shaderIndex==MAIN_SHADER || shaderIndex==REFLECTION_SHADER || shaderIndex==POINT_LIGHT_SHADER || shaderIndex==CONTROLLER_SHADER ) GLES20.glBindAttribLocation( prog,2, "norm" );
        if ( shaderIndex==LATTICE_SHADER ) GLES20.glBindAttribLocation( prog,2, "center" );
        // The spline program also fixes alphaSpline at location 3.
        if ( shaderIndex==SPLINE_SHADER ) {GLES20.glBindAttribLocation( prog,2, "kUV" );GLES20.glBindAttribLocation( prog,3, "alphaSpline" );}

        GLES20.glLinkProgram(prog);                  // creates OpenGL ES program executables
        // Attached shaders are only flagged here; they go with the program when it is deleted.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);

        // Link status is only logged; the handle is returned whatever the status, so a failed link
        // shows up later as GL errors when the program is used.
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if ( LOG || linkStatus[0]!=GLES20.GL_TRUE )
            Log.w(TAG,"Shader "+prog+" Link Status = " + (linkStatus[0] == GLES20.GL_TRUE ? "OK" : "Error") );

        // The info log is written whenever it is non-null, including an empty one after a clean
        // link.
        String logString = GLES20.glGetProgramInfoLog(prog);
        if ( logString!=null )
            Log.w(TAG,  logString );

        return prog;
    }

    // Compiles shader functions
    private static int compileShader(String shader, int shaderType)
    {
        int compiledShader;
        // The stage is judged only by its info log: any non-empty log, warnings included, is
        // printed together with the whole source so messages can be matched to lines.
        compiledShader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(compiledShader, shader);
        GLES20.glCompileShader(compiledShader);
        String log = GLES20.glGetShaderInfoLog(compiledShader);
        if ( !log.equals("") )
        {
            Log.e(TAG, "Shader Compilation Log:\n" + log);
            Log.e(TAG, "Source Code:");
            Log.e(TAG, shader);
        }
        // The shader object is returned; loadShaders deletes it once the program is linked.
        return compiledShader;
    }
}
