/*
 * Stand-in for the native EQ graph library (libEQGraphLib), which is outside code that can't be
 * had. It serves MaxxAudioEQGraph's natives: ten bands, and the curve they make on a log frequency
 * axis, computed from the analog prototypes of the usual bell, shelf and pass filters.
 */
#include <jni.h>
#include <math.h>

#define NUM_BANDS 10

typedef struct
{
	double gain;
	double freq;
	double q;
	long state;
	long type;
} Band;

enum { TYPE_BELL, TYPE_LOW_SHELF, TYPE_HIGH_SHELF, TYPE_LOW_PASS, TYPE_HIGH_PASS };

static Band bands[NUM_BANDS];
static double max_g_eq;
static double min_freq;
static double max_freq;
static int n_bins;
static double max_g_sys;

/* |a s^2 + b s + c|^2 at s = jw, in dB */
static double quad_db(double a, double b, double c, double w)
{
	double re = c - a * w * w;
	double im = b * w;

	return 10 * log10(re * re + im * im);
}

static double band_db(const Band *band, double f)
{
	double w = f / band->freq;
	double A = pow(10, band->gain / 40);
	double s = sqrt(A) / band->q;

	switch (band->type)
	{
		case TYPE_LOW_SHELF:
			return 20 * log10(A) + quad_db(1, s, A, w) - quad_db(A, s, 1, w);
		case TYPE_HIGH_SHELF:
			return 20 * log10(A) + quad_db(A, s, 1, w) - quad_db(1, s, A, w);
		case TYPE_LOW_PASS:
			return quad_db(0, 0, 1, w) - quad_db(1, 1 / band->q, 1, w);
		case TYPE_HIGH_PASS:
			return quad_db(1, 0, 0, w) - quad_db(1, 1 / band->q, 1, w);
		default:
			return quad_db(1, A / band->q, 1, w) - quad_db(1, 1 / (A * band->q), 1, w);
	}
}

/* the curve at bin i: 0 dB at half of max_g_sys, +-max_g_eq at its ends */
static int eq_y(int i)
{
	double f = exp(log(min_freq) + (log(max_freq) - log(min_freq)) * i / (n_bins - 1));
	double db = 0;
	double y;

	for (int n = 0; n < NUM_BANDS; n++)
	{
		if (bands[n].state != 0)
		{
			db += band_db(&bands[n], f);
		}
	}
	y = max_g_sys / 2 + db * max_g_sys / (2 * max_g_eq);

	return (int) fmin(fmax(y, 0), max_g_sys);
}

JNIEXPORT jint JNICALL Java_com_priteza_maxxaudio_MaxxAudioEQGraph_GraphInitEx(JNIEnv *env, jclass cls,
		jfloat f_sample_rate, jfloat f_max_g_eq, jint f_min_freq, jint f_max_freq, jint bins, jfloat f_max_g_sys)
{
	max_g_eq = f_max_g_eq;
	min_freq = f_min_freq;
	max_freq = f_max_freq;
	n_bins = bins;
	max_g_sys = f_max_g_sys;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_priteza_maxxaudio_MaxxAudioEQGraph_GraphInit(JNIEnv *env, jclass cls,
		jfloat f_sample_rate, jfloat f_max_g_eq, jint f_min_freq, jint f_max_freq)
{
	/* EQView's default resolutions */
	return Java_com_priteza_maxxaudio_MaxxAudioEQGraph_GraphInitEx(env, cls, f_sample_rate, f_max_g_eq,
			f_min_freq, f_max_freq, 200, 1024);
}

JNIEXPORT void JNICALL Java_com_priteza_maxxaudio_MaxxAudioEQGraph_GraphSetEQGain(JNIEnv *env, jclass cls, jint n_eq, jdouble f_gain)
{
	bands[n_eq].gain = f_gain;
}

JNIEXPORT void JNICALL Java_com_priteza_maxxaudio_MaxxAudioEQGraph_GraphSetEQFreq(JNIEnv *env, jclass cls, jint n_eq, jdouble f_freq)
{
	bands[n_eq].freq = f_freq;
}

JNIEXPORT void JNICALL Java_com_priteza_maxxaudio_MaxxAudioEQGraph_GraphSetEQQ(JNIEnv *env, jclass cls, jint n_eq, jdouble q)
{
	bands[n_eq].q = q;
}

JNIEXPORT void JNICALL Java_com_priteza_maxxaudio_MaxxAudioEQGraph_GraphSetEQState(JNIEnv *env, jclass cls, jint n_eq, jlong s_state)
{
	bands[n_eq].state = s_state;
}

JNIEXPORT jint JNICALL Java_com_priteza_maxxaudio_MaxxAudioEQGraph_GraphGetEQState(JNIEnv *env, jclass cls, jint n_eq)
{
	return bands[n_eq].state;
}

JNIEXPORT void JNICALL Java_com_priteza_maxxaudio_MaxxAudioEQGraph_GraphSetEQType(JNIEnv *env, jclass cls, jint n_eq, jlong eq_type)
{
	bands[n_eq].type = eq_type;
}

JNIEXPORT jint JNICALL Java_com_priteza_maxxaudio_MaxxAudioEQGraph_GraphGetEQY(JNIEnv *env, jclass cls, jint i_index)
{
	return eq_y(i_index);
}

JNIEXPORT void JNICALL Java_com_priteza_maxxaudio_MaxxAudioEQGraph_GraphGetEQYArray(JNIEnv *env, jclass cls, jshortArray i_eq)
{
	jsize length = (*env)->GetArrayLength(env, i_eq);
	jshort *values = (*env)->GetShortArrayElements(env, i_eq, NULL);

	for (int i = 0; i < length && i < n_bins; i++)
	{
		values[i] = (jshort) eq_y(i);
	}
	(*env)->ReleaseShortArrayElements(env, i_eq, values, 0);
}
