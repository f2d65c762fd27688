/*
 * Stand-in for the scanner maker's native library libvirdiSdk: plain work on the bytes it is
 * given, not the maker's algorithms. Images are 8-bit grey, row by row; below 128 is dark.
 */
#include <jni.h>
#include <stdlib.h>

typedef unsigned char uchar;

#define J(name) JNICALL Java_com_pelsato_ndk_VirdiSdk_##name
#define VO(r, name) JNIEXPORT r J(name)(JNIEnv *e, jclass c, jobject o)
/* Fields of o, the value object of a VO function; BYTES copies as bytes does. */
#define INT(f) (*e)->GetIntField(e, o, field(e, o, f, "I"))
#define BYTES(f, n, min) bytes(e, (*e)->GetObjectField(e, o, field(e, o, f, "[B")), n, min)
#define ERR 1
#define DARK 128

/* The settings (match type 0 is any) and the last finger's class. */
static int ansi = 0, matchType = 0, matchScore = 50, lastClass = 0;

/* A copy of a, its length in *n; NULL when a is null or shorter than min. */
static uchar *bytes(JNIEnv *e, jbyteArray a, jsize *n, long long min)
{
	*n = a ? (*e)->GetArrayLength(e, a) : 0;
	if (!a || *n < min)
		return NULL;
	uchar *b = malloc(*n + 1);
	(*e)->GetByteArrayRegion(e, a, 0, *n, (jbyte *)b);
	return b;
}

static jfieldID field(JNIEnv *e, jobject o, const char *f, const char *sig)
{
	return (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), f, sig);
}

static void setBytes(JNIEnv *e, jobject o, const char *f, const uchar *b, jsize n)
{
	jbyteArray a = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)b);
	(*e)->SetObjectField(e, o, field(e, o, f, "[B"), a);
}

/* Grey steps of [x0, x1) x [y0, y1) of an image w wide: its sharpness, or else direction. */
static int steps(const uchar *p, int w, int x0, int y0, int x1, int y1, int sharp)
{
	long long dx = 0, dy = 0, n = 0;
	for (int y = y0; y + 1 < y1; y++)
		for (int x = x0; x + 1 < x1; x++, n++) {
			dx += abs(p[y * w + x + 1] - p[y * w + x]);
			dy += abs(p[y * w + x + w] - p[y * w + x]);
		}
	if (sharp)
		return n ? (dx + dy) / n : 0;
	return dy > dx ? 1 : dx > dy ? 2 : 0;
}

/* steps over all of the fw x fh image src; -1 when it is missing or short. */
static int whole(JNIEnv *e, jobject o, const char *fw, const char *fh, int sharp)
{
	jsize n;
	jint w = INT(fw), h = INT(fh);
	uchar *p = BYTES("src", &n, (long long)w * h);
	int res = p ? steps(p, w, 0, 0, w, h, sharp) : -1;
	free(p);
	return res;
}

static void range(const uchar *p, jsize n, int *r)
{
	r[0] = 255;
	r[1] = 0;
	for (jsize i = 0; i < n; i++) {
		r[0] = p[i] < r[0] ? p[i] : r[0];
		r[1] = p[i] > r[1] ? p[i] : r[1];
	}
}

/* Whether template t is of the match type. */
static int typed(const uchar *t)
{
	return !matchType || t[0] == matchType;
}

/* Share 0..100 of the positions that differ by at most 8. */
static int similarity(const uchar *a, jsize na, const uchar *b, jsize nb, jint *hits)
{
	jsize n = na < nb ? na : nb;
	*hits = 0;
	for (jsize i = 0; i < n; i++)
		*hits += abs(a[i] - b[i]) <= 8;
	return n ? *hits * 100LL / n : 0;
}

/* A template: the type byte, then the mean grey of tmplLen - 1 equal runs of pixels. */
VO(jint, UNION_1Feature2Finger)
{
	jsize size;
	jint w = INT("width"), h = INT("height"), len = INT("tmplLen");
	long long n = (long long)w * h;
	uchar *p = BYTES("pImg", &size, n), *t;
	if (!p || len < 2 || len > n) {
		free(p);
		return ERR;
	}
	t = malloc(len);
	t[0] = ansi ? 3 : INT("outType");
	for (jint k = 1; k < len; k++) {
		long long i = (k - 1) * n / (len - 1), to = k * n / (len - 1), sum = 0, count = to - i;
		while (i < to)
			sum += p[i++];
		t[k] = sum / count;
	}
	setBytes(e, o, "pTmplOut", t, len);
	lastClass = steps(p, w, 0, 0, w, h, 0);
	free(t);
	free(p);
	return 0;
}

VO(jint, UNION_1Match2Finger)
{
	jsize na, nb;
	jint hits, res = ERR;
	uchar *a = BYTES("tmplINf", &na, 1), *b = BYTES("tmplINs", &nb, 1);
	if (a && b && typed(a) && typed(b)) {
		int score = similarity(a, na, b, nb, &hits);
		(*e)->SetIntField(e, o, field(e, o, "iMatchScore", "I"), score);
		(*e)->SetIntField(e, o, field(e, o, "nHitNumber", "I"), hits);
		res = score >= matchScore ? 0 : 2;
	}
	free(a);
	free(b);
	return res;
}

VO(jint, MatchFinal)
{
	jsize n, nk;
	jint hits, best = -1, found = 0;
	char name[8];
	uchar *in = BYTES("INTMP", &n, 0);
	for (int k = 1; in && k <= 11; k++) {
		snprintf(name, sizeof name, "templ%d", k);
		uchar *t = BYTES(name, &nk, 1);
		int score = t && typed(t) ? similarity(in, n, t, nk, &hits) : -1;
		if (score >= matchScore && score > best) {
			best = score;
			found = k;
		}
		free(t);
	}
	free(in);
	return found;
}

VO(jint, Tmp_1Merging)
{
	uchar *t[5];
	jsize len, shortest = 0;
	int count = 0;
	char name[8];
	for (int k = 1; k <= 5; k++) {
		snprintf(name, sizeof name, "templ%d", k);
		if ((t[count] = BYTES(name, &len, 0))) {
			shortest = count && shortest < len ? shortest : len;
			count++;
		}
	}
	for (jsize i = 0; count && i < shortest; i++) {
		int sum = 0;
		for (int k = 0; k < count; k++)
			sum += t[k][i];
		t[0][i] = sum / count;
	}
	if (count)
		setBytes(e, o, "outtmp", t[0], shortest);
	for (int k = 0; k < count; k++)
		free(t[k]);
	return count;
}

/* temlK = srcK with its type byte first and the rest reversed: a half turn of its image. */
VO(void, Rotate_1tepl)
{
	jint fnum = INT("Fnum");
	char name[8];
	for (int k = 1; k <= fnum && k <= 5; k++) {
		jsize n;
		snprintf(name, sizeof name, "src%d", k);
		uchar *s = BYTES(name, &n, 0);
		for (jsize i = 1, j = n - 1; i < j; i++, j--) {
			uchar x = s[i];
			s[i] = s[j];
			s[j] = x;
		}
		snprintf(name, sizeof name, "teml%d", k);
		if (s)
			setBytes(e, o, name, s, n);
		free(s);
	}
}

VO(jint, UNION_1ConvertDataSize)
{
	jsize n;
	jint size = INT("out_size");
	uchar *in = BYTES("in_buff", &n, 1), *out;
	if (!in || size < 1) {
		free(in);
		return ERR;
	}
	out = malloc(size);
	for (jint i = 0; i < size; i++)
		out[i] = in[(long long)i * n / size];
	setBytes(e, o, "out_buff", out, size);
	free(out);
	free(in);
	return 0;
}

VO(jint, UNION_1ConvertDataFormat)
{
	jsize n;
	jint len = INT("tempLen"), out = INT("outType");
	uchar *in = BYTES("in_buff", &n, len);
	int res = in && len >= 1 && in[0] == INT("inType") && out >= 1 && out <= 10 ? 0 : ERR;
	if (!res) {
		in[0] = out;
		setBytes(e, o, "out_buff", in, len);
	}
	free(in);
	return res;
}

JNIEXPORT void J(setAnsi)(JNIEnv *e, jclass c, jbyte isAnsi)
{
	ansi = isAnsi;
}

JNIEXPORT jbyte J(isAnsi)(JNIEnv *e, jclass c)
{
	return ansi;
}

JNIEXPORT void J(MatchType)(JNIEnv *e, jclass c, jbyte type)
{
	matchType = (uchar)type;
}

JNIEXPORT void J(MatchScore)(JNIEnv *e, jclass c, jint score)
{
	matchScore = score;
}

VO(jint, Chk_1img)
{
	jsize n;
	int sx = INT("sx"), sy = INT("sy"), w = INT("width"), h = INT("height"), threshold = INT("thread");
	int count = 0;
	uchar *p = BYTES("src", &n, (long long)w * h);
	for (int y = sy < 0 ? 0 : sy; p && y < h; y++)
		for (int x = sx < 0 ? 0 : sx; x < w; x++)
			count += p[y * w + x] < threshold;
	count = p ? count : -1;
	free(p);
	return count;
}

VO(void, pre_1proccesing)
{
	jsize n;
	int r[2];
	uchar *p = BYTES("src", &n, 0);
	range(p, n, r);
	for (jsize i = 0; r[1] > r[0] && i < n; i++)
		p[i] = (p[i] - r[0]) * 255 / (r[1] - r[0]);
	if (p)
		setBytes(e, o, "dst", p, n);
	free(p);
}

JNIEXPORT jint J(Chk_1Overlap)(JNIEnv *e, jclass c, jbyteArray str, jbyteArray temp)
{
	jsize na, nb;
	long long either = 0, both = 0;
	uchar *a = bytes(e, str, &na, 0), *b = bytes(e, temp, &nb, 0);
	for (jsize i = 0; a && b && i < na && i < nb; i++) {
		either += a[i] < DARK || b[i] < DARK;
		both += a[i] < DARK && b[i] < DARK;
	}
	int res = !a || !b ? -1 : either ? both * 100 / either : 0;
	free(a);
	free(b);
	return res;
}

JNIEXPORT jint J(Quality_1check)(JNIEnv *e, jclass c, jbyteArray image)
{
	jsize n;
	int r[2];
	uchar *p = bytes(e, image, &n, 1);
	range(p, n, r);
	free(p);
	return n ? (r[1] - r[0]) * 100 / 255 : -1;
}

JNIEXPORT jint J(finger_1classification)(JNIEnv *e, jclass c)
{
	return lastClass;
}

static int clip(int v, int side)
{
	return v < 0 ? 0 : v > side ? side : v;
}

VO(jint, Focus_1search)
{
	jsize n;
	jint crop = INT("crop"), x = INT("cx") - crop / 2, y = INT("cy") - crop / 2;
	uchar *p = BYTES("src", &n, 0);
	int s = 0;
	while ((s + 1) * (s + 1) <= n)
		s++;
	int res = p ? steps(p, s, clip(x, s), clip(y, s), clip(x + crop, s), clip(y + crop, s), 1) : -1;
	free(p);
	return res;
}

VO(void, Ncrop)
{
	jsize n;
	int sx = INT("sx"), sy = INT("sy"), w = INT("width"), h = INT("height"), size = INT("size");
	uchar *p = BYTES("src", &n, (long long)w * h), *d;
	if (!p || size < 1) {
		free(p);
		return;
	}
	d = malloc(size * size);
	for (int j = 0; j < size; j++)
		for (int i = 0; i < size; i++) {
			int x = sx + i, y = sy + j;
			d[j * size + i] = x >= 0 && x < w && y >= 0 && y < h ? p[y * w + x] : 255;
		}
	setBytes(e, o, "dst", d, size * size);
	free(d);
	free(p);
}

/* The stand-in plays one attached scanner: vendor id 0x1234, product 1. */
JNIEXPORT jint J(Getdeviceinfo)(JNIEnv *e, jclass c, jint vid)
{
	return vid == 0x1234 ? 1 : -1;
}

/* 1 (live) when sharp enough to be skin, 0 when too smooth. */
VO(jint, fakecheck)
{
	int sharpness = whole(e, o, "width", "height", 1);
	return sharpness < 0 ? -1 : sharpness >= 10;
}

VO(jint, Direction_1search)
{
	return whole(e, o, "NWidth", "NHeight", 0);
}

/* The centre of the dark pixels as y x NWidth + x. */
VO(jint, Center_1search)
{
	jsize size;
	jint w = INT("NWidth"), h = INT("NHeight");
	long long sx = 0, sy = 0, n = 0;
	uchar *p = BYTES("src", &size, (long long)w * h);
	for (jint y = 0; p && y < h; y++)
		for (jint x = 0; x < w; x++)
			if (p[y * w + x] < DARK) {
				sx += x;
				sy += y;
				n++;
			}
	free(p);
	return n ? sy / n * w + sx / n : -1;
}

JNIEXPORT void J(ReleaseMemories)(JNIEnv *e, jclass c)
{
	lastClass = 0;
}
