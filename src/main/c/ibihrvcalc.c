/*
 * ibihrvcalc: the HRV calculator behind com.prirono.bio2.greenhouse.BvpCalculator.
 *
 * Fed one raw BVP sample a call (60 samples a second), it finds the heart beats, measures the
 * inter-beat intervals (IBI) and, on each new beat, fills the time- and frequency-domain figures
 * and the two upload messages (app/protocol/ProtocolMessage layout, read back by
 * app/localserver/LocalWebSocketServer.parseSummary and parseMetrics).
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define RATE 60                 /* samples a second */
#define WIN 120                 /* 2 s window for the baseline and the amplitude */
#define MAX_IBI 256             /* intervals kept */
#define MIN_IBI_MS 250
#define MAX_IBI_MS 2000
#define MIN_SWING 4             /* a flatter signal has no beats */
#define FD_MIN_IBI 16           /* intervals needed for the spectrum */
#define FS 4.0                  /* resampling rate of the interval series, Hz */
#define IBI_MSG_LEN 76
#define HRV_MSG_LEN 328
#define TYPE_IBI 2
#define TYPE_HRV 4

typedef struct { double mean, sd, rmssd; long nn50; } td_t;
typedef struct { double v[12]; } fd_t; /* VLF LF HF, their peaks, VLF% LF% HF%, LF/HF, LFnu HFnu */

static long last_time = -1;
static long n;                      /* samples seen */
static int win[WIN];
static int above;                   /* in the upper half of a wave */
static int peak_val, valley_val, second_val, prev_p1;
static long peak_n, last_peak_n = -1;
static int seg_min, seg_second, prev1, prev2;
static double ibi[MAX_IBI];
static int ibi_count;

static void reset(void)
{
    n = 0; above = 0; last_peak_n = -1; ibi_count = 0; prev_p1 = 0;
    seg_min = 1 << 30; seg_second = 0;
}

static void put32(unsigned char *b, int off, long v)
{
    unsigned int u = (unsigned int) v;
    b[off] = u; b[off + 1] = u >> 8; b[off + 2] = u >> 16; b[off + 3] = u >> 24;
}

static void put64(unsigned char *b, int off, long long v)
{
    put32(b, off, (long) (v & 0xffffffffLL));
    put32(b, off + 4, (long) ((unsigned long long) v >> 32));
}

static void putd(unsigned char *b, int off, double d)
{
    long long v;
    memcpy(&v, &d, 8);
    put64(b, off, v);
}

static void header(unsigned char *b, int type, int len, long counter, long user, long account)
{
    b[0] = 'H'; b[1] = 'R'; b[2] = 'V'; b[3] = type;
    put32(b, 4, len); put32(b, 8, counter); put32(b, 12, user); put32(b, 16, account);
}

/* the newest count values of series (oldest first) */
static td_t time_domain(const double *s, int count)
{
    td_t t = {0, 0, 0, 0};
    double sum = 0, sq = 0, dsq = 0;
    int i;
    for (i = 0; i < count; i++) sum += s[i];
    t.mean = sum / count;
    for (i = 0; i < count; i++) sq += (s[i] - t.mean) * (s[i] - t.mean);
    t.sd = count > 1 ? sqrt(sq / (count - 1)) : 0;
    for (i = 1; i < count; i++) {
        double d = s[i] - s[i - 1];
        dsq += d * d;
        if (fabs(ibi[ibi_count - count + i] - ibi[ibi_count - count + i - 1]) > 50) t.nn50++;
    }
    t.rmssd = count > 1 ? sqrt(dsq / (count - 1)) : 0;
    return t;
}

/* power of the series, resampled at FS Hz on the beat times, in the three HRV bands */
static fd_t freq_domain(const double *s, int count)
{
    static const double lo[3] = {0.0033, 0.04, 0.15}, hi[3] = {0.04, 0.15, 0.4};
    static double x[4 * MAX_IBI * MAX_IBI_MS / 1000 + 1];
    fd_t f;
    double t[MAX_IBI], total = 0, mean = 0, peak[3] = {0, 0, 0};
    int i, m = 0, k, b;
    memset(&f, 0, sizeof f);
    if (count < FD_MIN_IBI) return f;
    t[0] = 0;
    for (i = 1; i < count; i++) t[i] = t[i - 1] + ibi[ibi_count - count + i] / 1000.0;
    for (i = 0; m * (1.0 / FS) <= t[count - 1]; m++) {
        double tt = m / FS;
        while (i < count - 2 && t[i + 1] < tt) i++;
        x[m] = s[i] + (s[i + 1] - s[i]) * (tt - t[i]) / (t[i + 1] - t[i]);
        mean += x[m];
    }
    mean /= m;
    for (k = 1; k <= m / 2; k++) {
        double fr = k * FS / m, re = 0, im = 0, p;
        if (fr >= hi[2]) break;
        for (i = 0; i < m; i++) {
            re += (x[i] - mean) * cos(2 * M_PI * k * i / m);
            im -= (x[i] - mean) * sin(2 * M_PI * k * i / m);
        }
        p = 2 * (re * re + im * im) / ((double) m * FS);   /* one-sided density */
        for (b = 0; b < 3; b++) {
            if (fr >= lo[b] && fr < hi[b]) {
                f.v[b] += p * FS / m;
                if (p > peak[b]) { peak[b] = p; f.v[3 + b] = fr; }
            }
        }
    }
    total = f.v[0] + f.v[1] + f.v[2];
    if (total > 0) for (b = 0; b < 3; b++) f.v[6 + b] = 100 * f.v[b] / total;
    f.v[9] = f.v[2] > 0 ? f.v[1] / f.v[2] : 0;
    if (f.v[1] + f.v[2] > 0) {
        f.v[10] = 100 * f.v[1] / (f.v[1] + f.v[2]);
        f.v[11] = 100 * f.v[2] / (f.v[1] + f.v[2]);
    }
    return f;
}

static void set_long(JNIEnv *env, jobject o, const char *name, jlong v)
{
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "J"), v);
}

static void set_double(JNIEnv *env, jobject o, const char *name, jdouble v)
{
    (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "D"), v);
}

static jlong get_long(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetLongField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "J"));
}

static void fill_td(JNIEnv *env, jobject o, td_t t)
{
    set_double(env, o, "RRMean", t.mean);
    set_double(env, o, "SDNN", t.sd);
    set_double(env, o, "RMSDD", t.rmssd);
    set_long(env, o, "NN50", t.nn50);
}

static void fill_fd(JNIEnv *env, jobject o, fd_t f)
{
    static const char *names[12] = {"VLF", "LF", "HF", "VLFPeak", "LFPeak", "HFPeak",
                                    "VLFInPercent", "LFPercent", "HFPercent", "LFHFRatio", "LFNU", "HFNU"};
    int i;
    for (i = 0; i < 12; i++) set_double(env, o, names[i], f.v[i]);
}

/* a group of parseMetrics: mean, sd, rmssd, nn50 */
static void put_td(unsigned char *b, int off, td_t t)
{
    putd(b, off, t.mean); putd(b, off + 8, t.sd); putd(b, off + 16, t.rmssd); put64(b, off + 24, t.nn50);
}

/* a record of parseMetrics: time, then VLF LF HF, peaks, LFnu HFnu, percents, LF/HF */
static void put_fd(unsigned char *b, int off, long time, fd_t f)
{
    static const int order[12] = {0, 1, 2, 3, 4, 5, 10, 11, 6, 7, 8, 9};
    int i;
    put64(b, off, time);
    for (i = 0; i < 12; i++) putd(b, off + 8 + 8 * i, f.v[order[i]]);
}

/* Feeds one sample; true when a new beat gives a new interval. */
static int detect(int v, long *interval)
{
    int i, lo = 1 << 30, hi = -(1 << 30), count = n < WIN ? (int) n + 1 : WIN;
    double mean = 0, h;
    win[n % WIN] = v;
    n++;
    for (i = 0; i < count; i++) {
        mean += win[i];
        if (win[i] < lo) lo = win[i];
        if (win[i] > hi) hi = win[i];
    }
    mean /= count;
    h = (hi - lo) / 4.0;
    if (v < seg_min) seg_min = v;
    i = prev1 > prev2 && prev1 > v;     /* the sample before was a local maximum */
    prev2 = prev1; prev1 = v;
    if (hi - lo < MIN_SWING || n < RATE) { above = 0; return 0; }
    if (!above) {
        /* a local maximum below the threshold, after the fall, is the second (dicrotic) peak */
        if (i && prev2 > seg_second) seg_second = prev2;
        if (v > mean + h) { above = 1; peak_val = v; peak_n = n; }
        return 0;
    }
    if (v > peak_val) { peak_val = v; peak_n = n; }
    if (v >= mean) return 0;
    above = 0;
    /* the wave has fallen back: its maximum was a beat */
    {
        long prev = last_peak_n;
        int result = 0;
        last_peak_n = peak_n;
        if (prev >= 0) {
            long ms = (peak_n - prev) * 1000 / RATE;
            if (ms >= MIN_IBI_MS && ms <= MAX_IBI_MS) { *interval = ms; result = 1; }
        }
        valley_val = seg_min; second_val = seg_second;
        seg_min = v; seg_second = 0;
        return result;
    }
}

JNIEXPORT jboolean JNICALL
Java_com_prirono_bio2_greenhouse_BvpCalculator_bvpCalculator(JNIEnv *env, jclass cls, jobject param,
        jobject ibi_td, jobject hrv_td, jobject ibi_fd, jobject hrv_fd, jbyteArray ibi_out, jbyteArray hrv_out)
{
    long time = (long) get_long(env, param, "time"), interval = 0, seq;
    long user = (long) get_long(env, param, "client_id"), account = (long) get_long(env, param, "session_id");
    double hr[MAX_IBI];
    unsigned char ibi_msg[IBI_MSG_LEN], hrv_msg[HRV_MSG_LEN];
    int i, p1, recent;
    td_t ti, th;
    fd_t fi, fh;
    (void) cls;

    if (time < last_time) reset();     /* a new session */
    last_time = time;
    seq = (long) get_long(env, param, "packetSequenceNumber");
    set_long(env, param, "out_packetNum", seq);
    set_long(env, param, "out_skippedNum", 0);
    set_long(env, param, "out_ibi_up_data_len", 0);
    set_long(env, param, "out_hrv_up_data_len", 0);
    if (!detect((int) get_long(env, param, "in_bvp"), &interval)) return JNI_FALSE;

    if (ibi_count == MAX_IBI) { memmove(ibi, ibi + 1, sizeof(double) * (MAX_IBI - 1)); ibi_count--; }
    ibi[ibi_count++] = interval;
    p1 = peak_val;
    set_long(env, param, "ibi_t1", interval);
    set_long(env, param, "ibi_t2", ibi_count > 1 ? (jlong) ibi[ibi_count - 2] : 0);
    set_long(env, param, "ibi_t3", ibi_count > 2 ? (jlong) ibi[ibi_count - 3] : 0);
    set_long(env, param, "ibi_t4", ibi_count > 3 ? (jlong) ibi[ibi_count - 4] : 0);
    set_long(env, param, "ibi_s", interval * RATE / 1000);
    set_long(env, param, "ibi_p1", p1);
    set_long(env, param, "ibi_v", valley_val);
    set_long(env, param, "ibi_p2", second_val);
    set_long(env, param, "ibi_hr", 60000 / interval);
    set_long(env, param, "ibi_p1_direction", p1 > prev_p1 ? 1 : 0);
    set_long(env, param, "ibi_p1_power", p1 - valley_val);
    set_long(env, param, "ibi_spo2", 0);       /* one BVP channel carries no oxygen figure */

    memset(ibi_msg, 0, sizeof ibi_msg);
    header(ibi_msg, TYPE_IBI, IBI_MSG_LEN, seq, user, account);
    put32(ibi_msg, 20, interval);
    for (i = 2; i <= 4; i++) put32(ibi_msg, 16 + 4 * i, ibi_count >= i ? (long) ibi[ibi_count - i] : 0);
    put32(ibi_msg, 36, interval * RATE / 1000);
    put32(ibi_msg, 40, p1);
    put32(ibi_msg, 44, second_val);
    put32(ibi_msg, 48, valley_val);
    put32(ibi_msg, 52, 60000 / interval);
    put32(ibi_msg, 56, p1 > prev_p1 ? 1 : 0);
    put32(ibi_msg, 60, 0);
    put32(ibi_msg, 64, p1 - valley_val);
    put64(ibi_msg, 68, time);
    prev_p1 = p1;
    if ((*env)->GetArrayLength(env, ibi_out) >= IBI_MSG_LEN) {
        (*env)->SetByteArrayRegion(env, ibi_out, 0, IBI_MSG_LEN, (jbyte *) ibi_msg);
        set_long(env, param, "out_ibi_up_data_len", IBI_MSG_LEN);
    }

    recent = ibi_count < 64 ? ibi_count : 64;
    for (i = 0; i < ibi_count; i++) hr[i] = 60000.0 / ibi[i];
    ti = time_domain(ibi + ibi_count - recent, recent);
    th = time_domain(hr + ibi_count - recent, recent);
    fi = freq_domain(ibi, ibi_count);
    fh = freq_domain(hr, ibi_count);
    fill_td(env, ibi_td, ti);
    fill_td(env, hrv_td, th);
    fill_fd(env, ibi_fd, fi);
    fill_fd(env, hrv_fd, fh);

    if (ibi_count >= FD_MIN_IBI && (*env)->GetArrayLength(env, hrv_out) >= HRV_MSG_LEN) {
        memset(hrv_msg, 0, sizeof hrv_msg);
        header(hrv_msg, TYPE_HRV, HRV_MSG_LEN, seq, user, account);
        put_td(hrv_msg, 20, ti);
        put_td(hrv_msg, 60, th);
        put_fd(hrv_msg, 100, time, fi);
        put_fd(hrv_msg, 204, time, fh);
        put64(hrv_msg, 308, time);
        put32(hrv_msg, 316, ibi_count);
        put32(hrv_msg, 320, (long) get_long(env, param, "beatCounter") + 1);
        put32(hrv_msg, 324, seq);
        (*env)->SetByteArrayRegion(env, hrv_out, 0, HRV_MSG_LEN, (jbyte *) hrv_msg);
        set_long(env, param, "out_hrv_up_data_len", HRV_MSG_LEN);
    }
    return JNI_TRUE;
}
