/*
 * The app's native library "native": Mounter.partitions() and Mounter.mounts().
 *
 * partitions(): one line per block partition of /proc/partitions:
 *   NAME \t DEVICE \t TYPE \t LABEL \t SIZE_KB \n
 * DEVICE is /dev/NAME; TYPE and LABEL come from the superblock (libblkid), empty when unknown.
 * Tabs and newlines in a label become spaces.
 * mounts(): the mount table, /proc/mounts as it is.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <blkid/blkid.h>

typedef struct { char *s; size_t len, cap; } buf_t;

static void put(buf_t *b, const char *s)
{
	size_t n = strlen(s);
	if (b->len + n + 1 > b->cap) {
		size_t cap = (b->cap + n + 1) * 2;
		char *p = realloc(b->s, cap);
		if (!p)
			return;
		b->s = p;
		b->cap = cap;
	}
	memcpy(b->s + b->len, s, n + 1);
	b->len += n;
}

static jstring to_jstring(JNIEnv *env, buf_t *b)
{
	jstring r = (*env)->NewStringUTF(env, b->s ? b->s : "");
	free(b->s);
	return r;
}

/* Copies the probed value of tag into out (empty when absent), tabs and newlines blanked. */
static void probe_value(blkid_probe pr, const char *tag, char *out, size_t size)
{
	const char *v = NULL;
	char *p;
	out[0] = 0;
	if (blkid_probe_lookup_value(pr, tag, &v, NULL) == 0 && v)
		snprintf(out, size, "%s", v);
	for (p = out; *p; p++)
		if (*p == '\t' || *p == '\n' || *p == '\r')
			*p = ' ';
}

JNIEXPORT jstring JNICALL Java_com_torvibex_mounter_Mounter_partitions(JNIEnv *env, jclass cls)
{
	buf_t b = { 0 };
	char line[512], name[256], dev[300], type[64], label[256], out[1024];
	unsigned long long blocks;
	int major, minor;
	FILE *f = fopen("/proc/partitions", "r");

	if (!f)
		return to_jstring(env, &b);
	put(&b, "");
	while (fgets(line, sizeof line, f)) {
		if (sscanf(line, "%d %d %llu %255s", &major, &minor, &blocks, name) != 4 || blocks == 0)
			continue;
		snprintf(dev, sizeof dev, "/dev/%s", name);
		type[0] = label[0] = 0;
		blkid_probe pr = blkid_new_probe_from_filename(dev);
		if (pr) {
			blkid_probe_enable_superblocks(pr, 1);
			blkid_probe_set_superblocks_flags(pr, BLKID_SUBLKS_TYPE | BLKID_SUBLKS_LABEL);
			if (blkid_do_safeprobe(pr) == 0) {
				probe_value(pr, "TYPE", type, sizeof type);
				probe_value(pr, "LABEL", label, sizeof label);
			}
			blkid_free_probe(pr);
		}
		snprintf(out, sizeof out, "%s\t%s\t%s\t%s\t%llu\n", name, dev, type, label, blocks);
		put(&b, out);
	}
	fclose(f);
	return to_jstring(env, &b);
}

JNIEXPORT jstring JNICALL Java_com_torvibex_mounter_Mounter_mounts(JNIEnv *env, jclass cls)
{
	buf_t b = { 0 };
	char line[4096];
	FILE *f = fopen("/proc/mounts", "r");

	if (f) {
		put(&b, "");
		while (fgets(line, sizeof line, f))
			put(&b, line);
		fclose(f);
	}
	return to_jstring(env, &b);
}
