/*
 * Maps a progress value t, normally between 0 and 1, to an eased value for animation. ease() picks
 * one private curve by a name made of a family and a suffix, then clamps the result to [0, 1].
 * Each curve is a pure function of t, and the shared float constants shape the back and elastic
 * families. In-out variants run the in curve over the first half of t and the out curve over the
 * second half, so both halves meet at 0.5.
 */
package com.brivorio.android.lepton;

public final class Ease {

    public static final String[] getEaseList() {
        // These are family names only. ease() expects a family plus "i", "o" or "io", such as
        // "quadio". A bare "quad" matches no branch, so t comes back unchanged apart from the
        // clamp.
        return new String[]{"quad", "cubic", "quart", "quint", "sine", "expo", "circ", "back", "elastic", "bounce"};
    }

    private static float easeInQuad(float t) {
        return t * t;
    }

    private static float easeOutQuad(float t) {
        return 1.0f - (1.0f - t) * (1.0f - t);
    }

    private static float easeInOutQuad(float t) {
        // Both branches give 0.5 at t = 0.5: the first gives 2·0.25, the second gives 1 − 1/2. The
        // curve therefore has no jump where the branches switch.
        return (float) (t < 0.5 ? 2.0f * t * t : 1.0f - Math.pow(-2.0f * t + 2.0f, 2.0f) / 2.0f);
    }

    private static float easeInCubic(float t) {
        return (t * t * t);
    }

    private static float easeOutCubic(float t) {
        return (float) (1.0f - Math.pow(1.0f - t, 3.0f));
    }

    // Cubic ease-in/out function
    public static float easeInOutCubic(float t) {
        return (float) ((t < 0.5) ? (4 * t * t * t) : (1 - Math.pow(-2 * t + 2, 3) / 2));
    }

    private static float easeInQuart(float t) {
        return (t * t * t * t);
    }

    private static float easeOutQuart(float t) {
        return (float) (1.0f - Math.pow(1.0f - t, 4.0f));
    }

    private static float easeInOutQuart(float t) {
        return (float) ((t < 0.5) ? (8 * t * t * t * t) : (1 - Math.pow(-2 * t + 2, 4) / 2));
    }

    private static float easeInQuint(float t) {
        return (t * t * t * t * t);
    }

    private static float easeOutQuint(float t) {
        return (float) (1.0f - Math.pow(1.0f - t, 5.0f));
    }

    private static float easeInOutQuint(float t) {
        return (float) ((t < 0.5) ? (16 * t * t * t * t * t) : (1 - Math.pow(-2 * t + 2, 5) / 2));
    }

    private static float easeInSine(float t) {
        return (float) (1.0f - Math.cos(t * Math.PI / 2.0f));
    }

    private static float easeOutSine(float t) {
        return (float) Math.sin(t * Math.PI / 2.0f);
    }

    private static float easeInOutSine(float t) {
        return (float) (-(Math.cos(Math.PI * t) - 1.0f) / 2.0f);
    }

    private static float easeInExpo(float t) {
        // Without the t == 0 guard, pow(2, −10) would give about 0.000977 instead of 0.
        // easeOutExpo guards t == 1 for the same reason.
        return (float) (t == 0.0f ? 0.0f : Math.pow(2.0f, 10.0f * t - 10.0f));
    }

    private static float easeOutExpo(float t) {
        return (float) (t == 1.0f ? 1.0f : 1.0f - Math.pow(2.0f, -10.0f * t));
    }

    private static float easeInOutExpo(float t) {
        return (float) (t == 0.0 ? 0.0
                : t == 1.0
                ? 1.0
                : t < 0.5 ? Math.pow(2, (20 * t - 10)) / 2
                : (2 - Math.pow(2, (-20 * t + 10))) / 2);
    }

    private static float easeInCirc(float t) {
        // For t outside [−1, 1] the square root gets a negative number and returns NaN. Both clamp
        // tests in ease() are false for NaN, so the NaN passes through.
        return (float) (1.0f - Math.sqrt(1.0f - Math.pow(t, 2.0f)));
    }

    private static float easeOutCirc(float t) {
        return (float) Math.sqrt(1.0f - Math.pow(t - 1.0f, 2.0f));
    }

    private static float easeInOutCirc(float t) {
        return (float) (t < 0.5
                ? (1 - Math.sqrt(1 - Math.pow(2 * t, 2))) / 2
                : (Math.sqrt(1 - Math.pow(2 * t - 2, 2)) + 1) / 2);
    }

    static final float c1 = 1.70158f;
    /**
     * This equals c1 × 1.525, which is 2.5949095 rounded to float.
     */
    static final float c2 = 2.5949094f;
    /**
     * Because c3 − c1 = 1, easeInBack reaches exactly 1 at t = 1. Part way the curve dips below 0:
     * easeInBack(0.5) = 2.70158·0.125 − 1.70158·0.25 ≈ −0.0877.
     */
    static final float c3 = c1 + 1;
    private static float easeInBack(float t) {
        return (c3 * t * t * t) - (c1 * t * t);
    }

    private static float easeOutBack(float t) {
        return (float) (1 + c3 * Math.pow(t - 1, 3) + c1 * Math.pow(t - 1, 2));
    }

    private static float easeInOutBack(float t) {
        return (float) (t < 0.5
                ? Math.pow(2 * t, 2) * ((c2 + 1) * 2 * t - c2) / 2
                : (Math.pow(2 * t - 2, 2) * ((c2 + 1) * (t * 2 - 2) + c2) + 2) / 2);
    }

    static final float c4 = (float) (2 * Math.PI / 3);
    /**
     * The sine period in t is 2π/(10·c4) = 0.3 for the in and out curves, and 2π/(20·c5) = 0.225
     * for in-out.
     */
    static final float c5 = (float) (2 * Math.PI / 4.5);
    private static float easeInElastic(float t) {
        // The exact checks at 0 and 1 are needed because the decaying term is not zero at the
        // ends. At t = 0 the formula would give −2^−10·sin(−10.75·c4) instead of 0.
        return (float) (t == 0.0f ? 0.0f : t == 1.0f
                ? 1.0f
                : -Math.pow(2, 10 * t - 10) * Math.sin((t * 10 - 10.75) * c4));
    }

    private static float easeOutElastic(float t) {
        return (float) (t == 0.0f ? 0.0f : t == 1.0f
                ? 1.0f
                : Math.pow(2, -10 * t) * Math.sin((t * 10 - 0.75) * c4) + 1);
    }

    private static float easeInOutElastic(float t) {
        return (float) (t == 0.0f ? 0.0f
                : t == 1.0f
                ? 1.0f
                : t < 0.5
                ? -(Math.pow(2, 20 * t - 10) * Math.sin((20 * t - 11.125) * c5)) / 2
                : (Math.pow(2, -20 * t + 10) * Math.sin((20 * t - 11.125) * c5)) / 2 + 1);
    }

    private static float bounceOut(float t) {
        // n1 is d1², so the first parabola reaches 1 at t = 1/d1. The later branches are shifted
        // parabolas whose lowest points are 0.75, 0.9375 and 0.984375. Check for t = 1: the last
        // branch gives 7.5625·(0.125/2.75)² + 0.984375 = 0.015625 + 0.984375 = 1.
        float n1 = 7.5625f;
        float d1 = 2.75f;

        if (t < 1 / d1) {
            return n1 * t * t;
        } else if (t < 2 / d1) {
            return n1 * (t -= 1.5f / d1) * t + 0.75f;
        } else if (t < 2.5 / d1) {
            return n1 * (t -= 2.25f / d1) * t + 0.9375f;
        } else {
            return n1 * (t -= 2.625f / d1) * t + 0.984375f;
        }
    }

    private static float easeInBounce(float t) {
        return 1.0f - bounceOut(1.0f - t);
    }

    private static float easeOutBounce(float t) {
        return bounceOut(t);
    }

    private static float easeInOutBounce(float t) {
        return (float) (t < 0.5f
                ? (1. - bounceOut(1 - 2 * t)) / 2
                : (1 + bounceOut(2 * t - 1)) / 2);
    }

    public static float ease(String type, float t) {
        // The later == tests compare references. They match only because intern() returns the
        // pooled instance that string literals share. A null type throws here.
        String x = type.intern();

        // linear and none return before the clamp, so out-of-range t passes through unchanged.
        if (x == "linear") return t;
        if (x == "none") return t;

        if (x == "quadi") t = easeInQuad(t);
        else if (x == "quado") t = easeOutQuad(t);
        else if (x == "quadio") t = easeInOutQuad(t);

        else if (x == "cubici") t = easeInCubic(t);
        else if (x == "cubico") t = easeOutCubic(t);
        else if (x == "cubicio") t = easeInOutCubic(t);

        else if (x == "quarti") t = easeInQuart(t);
        else if (x == "quarto") t = easeOutQuart(t);
        else if (x == "quartio") t = easeInOutQuart(t);

        else if (x == "quinti") t = easeInQuint(t);
        else if (x == "quinto") t = easeOutQuint(t);
        else if (x == "quintio") t = easeInOutQuint(t);

        else if (x == "sinei") t = easeInSine(t);
        else if (x == "sineo") t = easeOutSine(t);
        else if (x == "sineio") t = easeInOutSine(t);

        else if (x == "expoi") t = easeInExpo(t);
        else if (x == "expoo") t = easeOutExpo(t);
        else if (x == "expoio") t = easeInOutExpo(t);

        else if (x == "circi") t = easeInCirc(t);
        else if (x == "circo") t = easeOutCirc(t);
        else if (x == "circio") t = easeInOutCirc(t);

        else if (x == "backi") t = easeInBack(t);
        else if (x == "backo") t = easeOutBack(t);
        else if (x == "backio") t = easeInOutBack(t);

        else if (x == "elastici") t = easeInElastic(t);
        else if (x == "elastico") t = easeOutElastic(t);
        else if (x == "elasticio") t = easeInOutElastic(t);

        else if (x == "bouncei") t = easeInBounce(t);
        else if (x == "bounceo") t = easeOutBounce(t);
        else if (x == "bounceio") t = easeInOutBounce(t);

        // Clamp the result to [0, 1]
        if (t < 0.0f) return 0.0f;
        // The back and elastic out curves can overshoot. For example, easeOutBack(0.8) = 1 −
        // 2.70158·0.008 + 1.70158·0.04 ≈ 1.0465, which is returned as 1.
        if (t > 1.0f) return 1.0f;
        return t;
    }
}
