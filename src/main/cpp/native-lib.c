/* native-lib: the card scanner's image code for JNIUtil: the card's corners in the edge model's output,
 * the card cut out and straightened, and the licence check. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define PI 3.14159265358979323846
/* line normals: near-vertical lines lie within 30 degrees of angle 0, near-horizontal ones of 90 */
#define SPREAD 30
#define EDGE 64

typedef struct { double theta, rho; int votes; } Line;

/* Strongest line of one side: horizontal (top/bottom, split at the middle row) or vertical
 * (left/right, split at the middle column). votes holds 0 when no line has enough edge pixels. */
static void strongest(const unsigned char *edges, int rows, int cols, int horizontal, Line *low, Line *high) {
    int diag = (int) ceil(sqrt((double) rows * rows + (double) cols * cols));
    int bins = 2 * diag + 1, angles = 2 * SPREAD + 1, a, x, y;
    int *acc = calloc((size_t) angles * bins, sizeof(int));
    double cs[2 * SPREAD + 1], sn[2 * SPREAD + 1];
    int minVotes = (int) (0.35 * (horizontal ? cols : rows));
    for (a = 0; a < angles; a++) {
        double t = ((horizontal ? 90 : 0) + a - SPREAD) * PI / 180;
        cs[a] = cos(t);
        sn[a] = sin(t);
    }
    for (y = 0; y < rows; y++) {
        for (x = 0; x < cols; x++) {
            if (edges[y * cols + x] < EDGE) continue;
            for (a = 0; a < angles; a++) {
                acc[a * bins + (int) lround(x * cs[a] + y * sn[a]) + diag]++;
            }
        }
    }
    low->votes = high->votes = 0;
    for (a = 0; a < angles; a++) {
        int r;
        for (r = 0; r < bins; r++) {
            int votes = acc[a * bins + r];
            double rho = r - diag, middle;
            Line *side;
            if (votes < minVotes) continue;
            /* where the line crosses the middle column (row) */
            if (horizontal) {
                middle = (rho - cols / 2.0 * cs[a]) / sn[a];
                side = middle < rows / 2.0 ? low : high;
            } else {
                middle = (rho - rows / 2.0 * sn[a]) / cs[a];
                side = middle < cols / 2.0 ? low : high;
            }
            if (votes > side->votes) {
                side->votes = votes;
                side->theta = ((horizontal ? 90 : 0) + a - SPREAD) * PI / 180;
                side->rho = rho;
            }
        }
    }
    free(acc);
}

static int cross(const Line *p, const Line *q, float *x, float *y) {
    double det = cos(p->theta) * sin(q->theta) - sin(p->theta) * cos(q->theta);
    if (fabs(det) < 1e-6) return 0;
    *x = (float) ((p->rho * sin(q->theta) - q->rho * sin(p->theta)) / det);
    *y = (float) ((cos(p->theta) * q->rho - cos(q->theta) * p->rho) / det);
    return 1;
}

/* The card's corners in the edge map (rows x cols, row by row), as x, y pairs: top-left, top-right,
 * bottom-right, bottom-left. False when no four sides are found or they meet far outside the map. */
JNIEXPORT jboolean JNICALL
Java_com_meldenix_ailab_docscanner_jni_JNIUtil_getIDDataRect(JNIEnv *env, jclass clazz, jbyteArray imgs,
        jint rows, jint cols, jfloatArray pointNum) {
    Line top, bottom, left, right;
    Line *sides[4][2] = {{&top, &left}, {&top, &right}, {&bottom, &right}, {&bottom, &left}};
    float points[8];
    int i;
    jbyte *edges;
    if ((*env)->GetArrayLength(env, imgs) < rows * cols || (*env)->GetArrayLength(env, pointNum) < 8) {
        return JNI_FALSE;
    }
    edges = (*env)->GetByteArrayElements(env, imgs, NULL);
    strongest((unsigned char *) edges, rows, cols, 1, &top, &bottom);
    strongest((unsigned char *) edges, rows, cols, 0, &left, &right);
    (*env)->ReleaseByteArrayElements(env, imgs, edges, JNI_ABORT);
    if (!top.votes || !bottom.votes || !left.votes || !right.votes) {
        return JNI_FALSE;
    }
    for (i = 0; i < 4; i++) {
        float *x = &points[2 * i], *y = &points[2 * i + 1];
        if (!cross(sides[i][0], sides[i][1], x, y)
                || *x < -0.1f * cols || *x > 1.1f * cols || *y < -0.1f * rows || *y > 1.1f * rows) {
            return JNI_FALSE;
        }
        *x = *x < 0 ? 0 : *x > cols - 1 ? cols - 1 : *x;
        *y = *y < 0 ? 0 : *y > rows - 1 ? rows - 1 : *y;
    }
    (*env)->SetFloatArrayRegion(env, pointNum, 0, 8, points);
    return JNI_TRUE;
}

/* Solves the 8 x 8 system m (rows of 9: coefficients, right side) in place into h. */
static int solve(double m[8][9], double h[8]) {
    int c, r, k;
    for (c = 0; c < 8; c++) {
        int best = c;
        for (r = c + 1; r < 8; r++) if (fabs(m[r][c]) > fabs(m[best][c])) best = r;
        if (fabs(m[best][c]) < 1e-12) return 0;
        for (k = 0; k < 9; k++) { double t = m[c][k]; m[c][k] = m[best][k]; m[best][k] = t; }
        for (r = 0; r < 8; r++) {
            double f;
            if (r == c) continue;
            f = m[r][c] / m[c][c];
            for (k = c; k < 9; k++) m[r][k] -= f * m[c][k];
        }
    }
    for (c = 0; c < 8; c++) h[c] = m[c][8] / m[c][c];
    return 1;
}

/* Warps the quadrilateral pointNum (corners as getIDDataRect gives them, in the model's iw x ih
 * pixels) of the BGR image imgs (width x height) onto dst, a w x h BGR image. */
JNIEXPORT void JNICALL
Java_com_meldenix_ailab_docscanner_jni_JNIUtil_getArrayToMat(JNIEnv *env, jclass clazz, jbyteArray imgs,
        jint width, jint height, jfloatArray pointNum, jint iw, jint ih, jbyteArray dst, jint w, jint h) {
    float points[8];
    double m[8][9], hm[8];
    double corners[4][2] = {{0, 0}, {w - 1, 0}, {w - 1, h - 1}, {0, h - 1}};
    int i, u, v, c;
    jbyte *src, *out;
    if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, imgs) < width * height * 3
            || (*env)->GetArrayLength(env, dst) < w * h * 3 || (*env)->GetArrayLength(env, pointNum) < 8) {
        return;
    }
    (*env)->GetFloatArrayRegion(env, pointNum, 0, 8, points);
    /* homography from (u, v) in dst to (x, y) in the image: x = (a u + b v + c) / (g u + h v + 1) ... */
    for (i = 0; i < 4; i++) {
        double du = corners[i][0], dv = corners[i][1];
        double x = points[2 * i] * width / (double) iw, y = points[2 * i + 1] * height / (double) ih;
        double rx[9] = {du, dv, 1, 0, 0, 0, -du * x, -dv * x, x};
        double ry[9] = {0, 0, 0, du, dv, 1, -du * y, -dv * y, y};
        memcpy(m[2 * i], rx, sizeof(rx));
        memcpy(m[2 * i + 1], ry, sizeof(ry));
    }
    if (!solve(m, hm)) return;
    src = (*env)->GetByteArrayElements(env, imgs, NULL);
    out = (*env)->GetByteArrayElements(env, dst, NULL);
    for (v = 0; v < h; v++) {
        for (u = 0; u < w; u++) {
            double z = hm[6] * u + hm[7] * v + 1;
            double x = (hm[0] * u + hm[1] * v + hm[2]) / z, y = (hm[3] * u + hm[4] * v + hm[5]) / z;
            int x0, y0, x1, y1;
            double fx, fy;
            x = x < 0 ? 0 : x > width - 1 ? width - 1 : x;
            y = y < 0 ? 0 : y > height - 1 ? height - 1 : y;
            x0 = (int) x;
            y0 = (int) y;
            x1 = x0 + 1 < width ? x0 + 1 : x0;
            y1 = y0 + 1 < height ? y0 + 1 : y0;
            fx = x - x0;
            fy = y - y0;
            for (c = 0; c < 3; c++) {
                double p = (unsigned char) src[(y0 * width + x0) * 3 + c] * (1 - fx) * (1 - fy)
                        + (unsigned char) src[(y0 * width + x1) * 3 + c] * fx * (1 - fy)
                        + (unsigned char) src[(y1 * width + x0) * 3 + c] * (1 - fx) * fy
                        + (unsigned char) src[(y1 * width + x1) * 3 + c] * fx * fy;
                out[(v * w + u) * 3 + c] = (jbyte) (int) (p + 0.5);
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, imgs, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, out, 0);
}

/* The licence check: no licence key exists for this build, so it always refuses. */
JNIEXPORT jint JNICALL
Java_com_meldenix_ailab_docscanner_jni_JNIUtil_checkLicense(JNIEnv *env, jclass clazz, jobject assetManager,
        jstring licence) {
    return -1;
}
