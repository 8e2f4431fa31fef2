/*
 * Converts between packed ARGB integers and HCT. fromInt takes sRGB to linear light and then to
 * XYZ, passes that through CAM16 for hue and chroma, and takes L* of Y as tone. from works the
 * other way: it searches for the CAM16 lightness whose Y matches the tone, and lowers chroma by
 * bisection when the colour leaves the sRGB gamut. It then builds the Hct from the resulting ARGB,
 * so the getters report the colour actually produced, not the numbers that were asked for. The
 * viewing conditions are computed once in the static block and shared by both directions.
 */
package com.tencent.biz.qui.hct;

/**
 * HCT colour: CAM16 hue and chroma with CIE L* as tone, under the default viewing conditions
 * (D65 white, background L* 50, average surround). from() finds the sRGB colour with the given hue
 * and tone whose chroma comes closest to the one asked for; out-of-gamut chroma is reduced.
 */
public final class Hct {

    /**
     * The matrices work on XYZ and linear RGB scaled 0..100, matching the white point's Y of 100.
     */
    private static final double[][] SRGB_TO_XYZ = {
            {0.41233895, 0.35762064, 0.18051042},
            {0.2126, 0.7152, 0.0722},
            {0.01932141, 0.11916382, 0.95034478},
    };
    private static final double[][] XYZ_TO_SRGB = {
            {3.2413774792388685, -1.5376652402851851, -0.49885366846268053},
            {-0.9691452513005321, 1.8758853451067872, 0.04156585616912061},
            {0.05562093689691305, -0.20395524564742123, 1.0571799111220335},
    };
    private static final double[][] XYZ_TO_CAM16RGB = {
            {0.401288, 0.650173, -0.051461},
            {-0.250268, 1.204414, 0.045854},
            {-0.002079, 0.048952, 0.953127},
    };
    private static final double[][] CAM16RGB_TO_XYZ = {
            {1.8620678, -1.0112547, 0.14918678},
            {0.38752654, 0.62144744, -0.00897398},
            {-0.01584150, -0.03412294, 1.0499644},
    };
    private static final double[] WHITE_POINT_D65 = {95.047, 100.0, 108.883};

    // Viewing conditions
    private static final double N, AW, NBB, NCB, C, NC, FL, Z;
    private static final double[] RGB_D = new double[3];

    static {
        // Adapting luminance is derived from a background of L* 50.
        double adaptingLuminance = 200.0 / Math.PI * yFromLstar(50.0) / 100.0;
        double[] rgbW = multiply(XYZ_TO_CAM16RGB, WHITE_POINT_D65);
        double f = 0.8 + 2.0 / 10.0;
        C = 0.69;
        NC = f;
        double d = f * (1.0 - (1.0 / 3.6) * Math.exp((-adaptingLuminance - 42.0) / 92.0));
        // d is the degree of adaptation, clamped to 0..1. At d 1 each channel is scaled fully, so
        // the white point's channels all map to 100.
        d = Math.max(0.0, Math.min(1.0, d));
        for (int i = 0; i < 3; i++) {
            RGB_D[i] = d * (100.0 / rgbW[i]) + 1.0 - d;
        }
        double k = 1.0 / (5.0 * adaptingLuminance + 1.0);
        double k4 = k * k * k * k;
        double k4F = 1.0 - k4;
        FL = k4 * adaptingLuminance + 0.1 * k4F * k4F * Math.cbrt(5.0 * adaptingLuminance);
        N = yFromLstar(50.0) / WHITE_POINT_D65[1];
        Z = 1.48 + Math.sqrt(N);
        NBB = 0.725 / Math.pow(N, 0.2);
        NCB = NBB;
        double[] rgbA = new double[3];
        for (int i = 0; i < 3; i++) {
            double af = Math.pow(FL * RGB_D[i] * rgbW[i] / 100.0, 0.42);
            rgbA[i] = 400.0 * af / (af + 27.13);
        }
        // AW is the achromatic response of the white point, the reference that makes white's
        // lightness J come out as exactly 100 in cam16HueChroma.
        AW = (2.0 * rgbA[0] + rgbA[1] + 0.05 * rgbA[2]) * NBB;
    }

    private final double hue;
    private final double chroma;
    private final double tone;
    private final int argb;

    private Hct(int argb) {
        this.argb = argb;
        double[] linear = new double[3];
        for (int i = 0; i < 3; i++) {
            // Channel i reads bits 16, 8 and 0 for red, green and blue. Alpha in the top byte
            // plays no part in the colour but stays in argb.
            linear[i] = linearized((argb >> (16 - 8 * i)) & 0xff);
        }
        double[] xyz = multiply(SRGB_TO_XYZ, linear);
        double[] hc = cam16HueChroma(xyz);
        this.hue = hc[0];
        this.chroma = hc[1];
        this.tone = lstarFromY(xyz[1]);
    }

    public static Hct fromInt(int argb) {
        return new Hct(argb);
    }

    /**
     * Hue may lie outside [0, 360); it is taken modulo 360.
     */
    public static Hct from(double hue, double chroma, double tone) {
        return new Hct(solve(sanitizeDegrees(hue), chroma, tone));
    }

    public double getHue() {
        return hue;
    }

    public double getChroma() {
        return chroma;
    }

    public double getTone() {
        return tone;
    }

    public int toInt() {
        return argb;
    }

    private static int solve(double hue, double chroma, double tone) {
        // Near-zero chroma and the extremes of tone return a neutral grey of that tone; grayLinear
        // clamps a tone outside 0..100.
        if (chroma < 0.0001 || tone < 0.0001 || tone > 99.9999) {
            return argbFromLinear(grayLinear(tone));
        }
        double y = yFromLstar(tone);
        double[] rgb = linearAt(hue, chroma, y);
        if (inGamut(rgb)) {
            return argbFromLinear(rgb);
        }
        // The largest chroma in gamut at this hue and tone, by bisection.
        double low = 0.0;
        // best starts as the grey of this tone and is kept if no tried chroma fits. With a
        // starting chroma of 100, 30 halvings narrow the interval to under 0.0000001.
        double high = chroma;
        double[] best = grayLinear(tone);
        for (int i = 0; i < 30; i++) {
            double mid = (low + high) / 2.0;
            double[] candidate = linearAt(hue, mid, y);
            if (inGamut(candidate)) {
                low = mid;
                best = candidate;
            } else {
                high = mid;
            }
        }
        return argbFromLinear(best);
    }

    /** Linear sRGB (0..100) of the CAM16 colour with this hue and chroma whose Y is y. */
    private static double[] linearAt(double hue, double chroma, double y) {
        double low = 0.0;
        double high = 100.0;
        double[] xyz = null;
        // Bisects lightness J over 0..100 until Y matches, which relies on Y rising with J at a
        // fixed hue and chroma. 40 halvings leave J within about 1e-10, and the XYZ of the last J
        // tried is returned.
        for (int i = 0; i < 40; i++) {
            double j = (low + high) / 2.0;
            xyz = cam16ToXyz(j, chroma, hue);
            if (xyz[1] < y) {
                low = j;
            } else {
                high = j;
            }
        }
        return multiply(XYZ_TO_SRGB, xyz);
    }

    private static double[] cam16HueChroma(double[] xyz) {
        double[] rgbC = multiply(XYZ_TO_CAM16RGB, xyz);
        double[] rgbA = new double[3];
        for (int i = 0; i < 3; i++) {
            double rgbD = RGB_D[i] * rgbC[i];
            // abs and signum keep the compression symmetric about zero, so a negative adapted
            // value does not make pow return NaN.
            double af = Math.pow(FL * Math.abs(rgbD) / 100.0, 0.42);
            rgbA[i] = Math.signum(rgbD) * 400.0 * af / (af + 27.13);
        }
        double a = (11.0 * rgbA[0] - 12.0 * rgbA[1] + rgbA[2]) / 11.0;
        double b = (rgbA[0] + rgbA[1] - 2.0 * rgbA[2]) / 9.0;
        double u = (20.0 * rgbA[0] + 20.0 * rgbA[1] + 21.0 * rgbA[2]) / 20.0;
        double p2 = (40.0 * rgbA[0] + 20.0 * rgbA[1] + rgbA[2]) / 20.0;
        double hue = sanitizeDegrees(Math.toDegrees(Math.atan2(b, a)));
        double ac = p2 * NBB;
        double j = 100.0 * Math.pow(ac / AW, C * Z);
        double huePrime = hue < 20.14 ? hue + 360 : hue;
        double eHue = 0.25 * (Math.cos(Math.toRadians(huePrime) + 2.0) + 3.8);
        double p1 = 50000.0 / 13.0 * eHue * NC * NCB;
        double t = p1 * Math.hypot(a, b) / (u + 0.305);
        double alpha = Math.pow(t, 0.9) * Math.pow(1.64 - Math.pow(0.29, N), 0.73);
        return new double[]{hue, alpha * Math.sqrt(j / 100.0)};
    }

    private static double[] cam16ToXyz(double j, double chroma, double hue) {
        // alpha has no meaning at J 0 or chroma 0, so it is set to 0 there; that gives t 0, a and
        // b 0, and a grey.
        double alpha = (chroma == 0.0 || j == 0.0) ? 0.0 : chroma / Math.sqrt(j / 100.0);
        double t = Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, N), 0.73), 1.0 / 0.9);
        double hRad = Math.toRadians(hue);
        double eHue = 0.25 * (Math.cos(hRad + 2.0) + 3.8);
        double ac = AW * Math.pow(j / 100.0, 1.0 / C / Z);
        double p1 = eHue * (50000.0 / 13.0) * NC * NCB;
        double p2 = ac / NBB;
        double hSin = Math.sin(hRad);
        double hCos = Math.cos(hRad);
        double gamma = 23.0 * (p2 + 0.305) * t / (23.0 * p1 + 11.0 * t * hCos + 108.0 * t * hSin);
        double a = gamma * hCos;
        double b = gamma * hSin;
        double[] rgbA = {
                (460.0 * p2 + 451.0 * a + 288.0 * b) / 1403.0,
                (460.0 * p2 - 891.0 * a - 261.0 * b) / 1403.0,
                (460.0 * p2 - 220.0 * a - 6300.0 * b) / 1403.0,
        };
        double[] rgbF = new double[3];
        for (int i = 0; i < 3; i++) {
            // max(0, ...) catches an |rgbA| above 400, where the inverse compression would go
            // negative. signum then restores the sign that abs removed.
            double base = Math.max(0, 27.13 * Math.abs(rgbA[i]) / (400.0 - Math.abs(rgbA[i])));
            rgbF[i] = Math.signum(rgbA[i]) * (100.0 / FL) * Math.pow(base, 1.0 / 0.42) / RGB_D[i];
        }
        return multiply(CAM16RGB_TO_XYZ, rgbF);
    }

    private static boolean inGamut(double[] linear) {
        for (double v : linear) {
            // A 0.01 margin on the 0..100 scale absorbs rounding from the two bisections, so a
            // colour on the gamut edge is not rejected.
            if (v < -0.01 || v > 100.01) {
                return false;
            }
        }
        return true;
    }

    private static double[] grayLinear(double tone) {
        double y = yFromLstar(Math.max(0.0, Math.min(100.0, tone)));
        return new double[]{y, y, y};
    }

    private static int argbFromLinear(double[] linear) {
        int argb = 0xff000000;
        for (int i = 0; i < 3; i++) {
            // Each channel is gamma-encoded and clamped to 0..255 before it is shifted into place,
            // so it cannot spill into a neighbouring byte. Alpha always stays 0xff.
            argb |= delinearized(linear[i]) << (16 - 8 * i);
        }
        return argb;
    }

    private static double linearized(int component) {
        double normalized = component / 255.0;
        // This is the piecewise sRGB transfer: a linear segment near black and a 2.4 power curve
        // above it, with output scaled to 0..100.
        if (normalized <= 0.040449936) {
            return normalized / 12.92 * 100.0;
        }
        return Math.pow((normalized + 0.055) / 1.055, 2.4) * 100.0;
    }

    private static int delinearized(double linear) {
        double normalized = linear / 100.0;
        double delinearized = normalized <= 0.0031308
                ? normalized * 12.92
                : 1.055 * Math.pow(normalized, 1.0 / 2.4) - 0.055;
        return (int) Math.max(0, Math.min(255, Math.round(delinearized * 255.0)));
    }

    private static double yFromLstar(double lstar) {
        double ft = (lstar + 16.0) / 116.0;
        double ft3 = ft * ft * ft;
        // Inverse of lstarFromY, where 216/24389 splits the cube segment from the linear one near
        // black. For example, L* 50 gives ft 0.5690 and Y about 18.42.
        return 100.0 * (ft3 > 216.0 / 24389.0 ? ft3 : (116.0 * ft - 16.0) / (24389.0 / 27.0));
    }

    private static double lstarFromY(double y) {
        double yNormalized = y / 100.0;
        double f = yNormalized > 216.0 / 24389.0
                ? Math.cbrt(yNormalized)
                : (24389.0 / 27.0 * yNormalized + 16.0) / 116.0;
        return 116.0 * f - 16.0;
    }

    private static double sanitizeDegrees(double degrees) {
        degrees = degrees % 360.0;
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30, which is then lifted to
        // 330.
        return degrees < 0 ? degrees + 360.0 : degrees;
    }

    private static double[] multiply(double[][] matrix, double[] v) {
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            out[i] = matrix[i][0] * v[0] + matrix[i][1] * v[1] + matrix[i][2] * v[2];
        }
        return out;
    }
}
