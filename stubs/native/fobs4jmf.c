/*
 * Stands in for libfobs4jmf, CyveRix's build of FOBS (the FFmpeg-based decoder): the natives of
 * com.cyverix.os.Media (video details and thumbnails) and com.cyverix.media.NativeTranscoder
 * (frame by frame decoding and cutting without re-encoding), handing on to FFmpeg's libraries.
 * Times are in seconds from the start of the file; pixels are ints 0xFFRRGGBB.
 */
#include <jni.h>
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswscale/swscale.h>

/* An open source: decoded to w x h pixels when dec is set, copied into out when set. */
typedef struct {
	AVFormatContext *in, *out;
	AVCodecContext *dec;
	AVFrame *frame;
	AVPacket *pkt;
	struct SwsContext *sws;
	int vs, header, draining, finished, keyseen, left, streams;
	int *map, *done;
	double t0, start, end, ts, back;
	int w, h;
	uint32_t *rgb;
	jintArray buffer;
} Peer;

static JavaVM *jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	jvm = vm;
	av_log_set_level(AV_LOG_ERROR);
	return JNI_VERSION_1_6;
}

static double seconds(Peer *p, int stream, int64_t t)
{
	return t * av_q2d(p->in->streams[stream]->time_base) - p->t0;
}

/* Back to the keyframe at or before start - back (from the beginning, everything is used); step()
   drops what comes before start. */
static void seek(Peer *p)
{
	double to = p->start - p->back;

	p->keyseen = to <= 0;
	if (p->dec != NULL)
		avcodec_flush_buffers(p->dec);
	av_seek_frame(p->in, -1, (int64_t) (((to > 0 ? to : 0) + p->t0) * AV_TIME_BASE), AVSEEK_FLAG_BACKWARD);
}

/* Opens src, seeks to start; decodes to w x h (0: full size) when decode is set, copies into target when given. */
static int peer_open(Peer *p, const char *src, double start, double duration, int decode, int w, int h, const char *target)
{
	unsigned i;
	int r;

	p->vs = -1;
	p->pkt = av_packet_alloc();
	p->frame = av_frame_alloc();
	if ((r = avformat_open_input(&p->in, src, NULL, NULL)) < 0)
		return r;
	if ((r = avformat_find_stream_info(p->in, NULL)) < 0)
		return r;
	p->vs = av_find_best_stream(p->in, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	p->t0 = p->in->start_time != AV_NOPTS_VALUE ? p->in->start_time / (double) AV_TIME_BASE : 0;
	p->start = start > 0 ? start : 0;
	p->end = duration > 0 ? p->start + duration : INFINITY;

	if (decode) {
		AVCodecParameters *par;
		const AVCodec *codec;

		if (p->vs < 0)
			return p->vs;
		par = p->in->streams[p->vs]->codecpar;
		if ((codec = avcodec_find_decoder(par->codec_id)) == NULL)
			return AVERROR_DECODER_NOT_FOUND;
		p->dec = avcodec_alloc_context3(codec);
		if ((r = avcodec_parameters_to_context(p->dec, par)) < 0)
			return r;
		p->dec->thread_count = 0;
		if ((r = avcodec_open2(p->dec, codec, NULL)) < 0)
			return r;
		p->w = w > 0 ? w : par->width;
		p->h = h > 0 ? h : par->height;
		if (p->w <= 0 || p->h <= 0)
			return AVERROR_INVALIDDATA;
		p->rgb = av_malloc((size_t) p->w * p->h * 4);
	}

	if (target != NULL) {
		if ((r = avformat_alloc_output_context2(&p->out, NULL, NULL, target)) < 0)
			return r;
		p->streams = p->in->nb_streams;
		p->map = av_calloc(p->streams, sizeof(int));
		p->done = av_calloc(p->in->nb_streams, sizeof(int));
		for (i = 0; i < p->in->nb_streams; i++) {
			AVCodecParameters *par = p->in->streams[i]->codecpar;
			AVStream *o;

			p->map[i] = -1;
			if (par->codec_type != AVMEDIA_TYPE_VIDEO && par->codec_type != AVMEDIA_TYPE_AUDIO && par->codec_type != AVMEDIA_TYPE_SUBTITLE)
				continue;
			o = avformat_new_stream(p->out, NULL);
			if ((r = avcodec_parameters_copy(o->codecpar, par)) < 0)
				return r;
			o->codecpar->codec_tag = 0;
			o->time_base = p->in->streams[i]->time_base;
			p->map[i] = o->index;
			p->left++;
		}
		if (!(p->out->oformat->flags & AVFMT_NOFILE) && (r = avio_open(&p->out->pb, target, AVIO_FLAG_WRITE)) < 0)
			return r;
		if ((r = avformat_write_header(p->out, NULL)) < 0)
			return r;
		p->header = 1;
	}

	p->keyseen = 1;
	if (p->start > 0)
		seek(p);
	return 0;
}

/* Copies the packet in p->pkt into the target when it lies in [start, end], output times starting at start. */
static int copy_packet(Peer *p)
{
	AVPacket *pkt = p->pkt;
	int s = pkt->stream_index;
	AVStream *in = p->in->streams[s], *out;
	int64_t t = pkt->pts != AV_NOPTS_VALUE ? pkt->pts : pkt->dts, offset;

	if (s >= p->streams || p->map[s] < 0 || p->done[s] || t == AV_NOPTS_VALUE)
		return 0;
	if (seconds(p, s, pkt->dts != AV_NOPTS_VALUE ? pkt->dts : t) >= p->end) {
		p->done[s] = 1;
		p->left--;
		return 0;
	}
	/* Video starts at the keyframe before start, so that its first frames can be decoded. */
	if (s != p->vs && seconds(p, s, t) < p->start)
		return 0;
	out = p->out->streams[p->map[s]];
	offset = av_rescale_q((int64_t) ((p->start + p->t0) * AV_TIME_BASE), AV_TIME_BASE_Q, in->time_base);
	if (pkt->pts != AV_NOPTS_VALUE)
		pkt->pts -= offset;
	if (pkt->dts != AV_NOPTS_VALUE)
		pkt->dts -= offset;
	av_packet_rescale_ts(pkt, in->time_base, out->time_base);
	pkt->stream_index = out->index;
	pkt->pos = -1;
	return av_interleaved_write_frame(p->out, pkt);
}

static int render(Peer *p)
{
	AVFrame *f = p->frame;
	uint8_t *dst[4] = { (uint8_t *) p->rgb };
	int stride[4] = { p->w * 4 };
	size_t i, n = (size_t) p->w * p->h;

	p->sws = sws_getCachedContext(p->sws, f->width, f->height, f->format, p->w, p->h, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
	if (p->sws == NULL)
		return AVERROR(EINVAL);
	sws_scale(p->sws, (const uint8_t * const *) f->data, f->linesize, 0, f->height, dst, stride);
	for (i = 0; i < n; i++)
		p->rgb[i] |= 0xFF000000;
	return 0;
}

/* Moves on by one video frame: 0 while more remains, 1 at the end, negative on error. */
static int step(Peer *p)
{
	int64_t t;
	int r, s;

	if (p->finished)
		return 1;
	for (;;) {
		if (p->dec != NULL) {
			r = avcodec_receive_frame(p->dec, p->frame);
			if (r == 0) {
				double ts;

				t = p->frame->best_effort_timestamp != AV_NOPTS_VALUE ? p->frame->best_effort_timestamp : p->frame->pts;
				ts = t != AV_NOPTS_VALUE ? seconds(p, p->vs, t) : p->ts;

				if (ts < p->start - 0.001)
					continue;
				if (ts >= p->end - 0.001)
					break;
				p->ts = ts;
				return render(p);
			}
			if (r == AVERROR_EOF)
				break;
			if (r != AVERROR(EAGAIN))
				return r;
		}
		if (p->out != NULL && p->left == 0)
			break;
		r = av_read_frame(p->in, p->pkt);
		if (r == AVERROR_EOF && p->vs >= 0 && !p->keyseen) {
			p->back = p->back > 0 ? p->back * 2 : 1;
			seek(p);
			continue;
		}
		if (r == AVERROR_EOF && p->dec != NULL && !p->draining) {
			p->draining = 1;
			avcodec_send_packet(p->dec, NULL);
			continue;
		}
		if (r == AVERROR_EOF)
			break;
		if (r < 0)
			return r;
		s = p->pkt->stream_index;
		t = p->pkt->pts != AV_NOPTS_VALUE ? p->pkt->pts : p->pkt->dts;
		/* Nothing is used before the first video keyframe. When that lies after start, the seek
		   overshot (files without an index): go further back. The same when the seek hit the end. */
		if (p->vs >= 0 && !p->keyseen) {
			if (s == p->vs && (p->pkt->flags & AV_PKT_FLAG_KEY) && t != AV_NOPTS_VALUE && seconds(p, s, t) > p->start + 0.001) {
				p->back = p->back > 0 ? p->back * 2 : 1;
				av_packet_unref(p->pkt);
				seek(p);
				continue;
			}
			p->keyseen = s == p->vs && (p->pkt->flags & AV_PKT_FLAG_KEY);
			if (!p->keyseen) {
				av_packet_unref(p->pkt);
				continue;
			}
		}
		if (s == p->vs && p->dec != NULL && (r = avcodec_send_packet(p->dec, p->pkt)) < 0 && r != AVERROR_INVALIDDATA) {
			av_packet_unref(p->pkt);
			return r;
		}
		r = p->out != NULL ? copy_packet(p) : 0;
		av_packet_unref(p->pkt);
		if (r < 0)
			return r;
		/* Without decoding, a video packet still in range is the step. */
		if (s == p->vs && p->dec == NULL && t != AV_NOPTS_VALUE) {
			double ts = seconds(p, s, t);

			if (p->out != NULL ? !p->done[s] : ts < p->end) {
				p->ts = ts;
				return 0;
			}
			if (p->out == NULL)
				break;
		}
	}
	p->finished = 1;
	return 1;
}

/* Finishes the target and frees everything but the Peer itself. */
static int peer_free(Peer *p)
{
	int r = 0;

	if (p->out != NULL) {
		if (p->header)
			r = av_write_trailer(p->out);
		if (!(p->out->oformat->flags & AVFMT_NOFILE))
			avio_closep(&p->out->pb);
		avformat_free_context(p->out);
	}
	avformat_close_input(&p->in);
	avcodec_free_context(&p->dec);
	av_frame_free(&p->frame);
	av_packet_free(&p->pkt);
	sws_freeContext(p->sws);
	av_free(p->rgb);
	av_free(p->map);
	av_free(p->done);
	return r;
}

/* Opens path and decodes its first frame at full size into p->rgb: 0 on success. */
static int first_frame(Peer *p, const char *path)
{
	int r = peer_open(p, path, 0, 0, 1, 0, 0, NULL);

	if (r == 0 && (r = step(p)) == 1)
		r = AVERROR_STREAM_NOT_FOUND;
	return r;
}

static double duration(Peer *p)
{
	return p->in->duration != AV_NOPTS_VALUE ? p->in->duration / (double) AV_TIME_BASE : 0;
}

/* com.cyverix.os.Media: requests are queued and answered one by one on a worker thread. */

typedef struct Request {
	jstring path;
	struct Request *next;
} Request;

static jclass media;
static jmethodID videoDetailsEvent, videoErrorEvent;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static Request *head, *tail;
static int started;

static void media_cache(JNIEnv *env, jclass cls)
{
	if (media == NULL) {
		media = (*env)->NewGlobalRef(env, cls);
		videoDetailsEvent = (*env)->GetStaticMethodID(env, cls, "videoDetailsEvent", "(Ljava/lang/String;DII[I)V");
		videoErrorEvent = (*env)->GetStaticMethodID(env, cls, "videoErrorEvent", "(Ljava/lang/String;Ljava/lang/String;)V");
	}
}

static void fetch(JNIEnv *env, jstring path)
{
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	jintArray pixels;
	Peer p;
	int r;

	memset(&p, 0, sizeof p);
	r = first_frame(&p, file);
	(*env)->ReleaseStringUTFChars(env, path, file);
	if (r == 0 && (pixels = (*env)->NewIntArray(env, p.w * p.h)) == NULL) {
		(*env)->ExceptionClear(env);
		r = AVERROR(ENOMEM);
	}
	if (r == 0) {
		(*env)->SetIntArrayRegion(env, pixels, 0, p.w * p.h, (jint *) p.rgb);
		(*env)->CallStaticVoidMethod(env, media, videoDetailsEvent, path, duration(&p), p.w, p.h, pixels);
		(*env)->DeleteLocalRef(env, pixels);
	} else {
		char message[AV_ERROR_MAX_STRING_SIZE];
		jstring error;

		av_strerror(r, message, sizeof message);
		error = (*env)->NewStringUTF(env, message);
		(*env)->CallStaticVoidMethod(env, media, videoErrorEvent, path, error);
		(*env)->DeleteLocalRef(env, error);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	peer_free(&p);
}

static void *worker(void *arg)
{
	JNIEnv *env;
	Request *q;

	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK)
		return NULL;
	for (;;) {
		pthread_mutex_lock(&lock);
		while (head == NULL)
			pthread_cond_wait(&wake, &lock);
		q = head;
		head = q->next;
		if (head == NULL)
			tail = NULL;
		pthread_mutex_unlock(&lock);

		fetch(env, q->path);
		(*env)->DeleteGlobalRef(env, q->path);
		free(q);
	}
	return NULL;
}

JNIEXPORT void JNICALL Java_com_cyverix_os_Media_register(JNIEnv *env, jclass cls)
{
	media_cache(env, cls);
}

JNIEXPORT void JNICALL Java_com_cyverix_os_Media_unregister(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_cyverix_os_Media_fetchVideoDetails(JNIEnv *env, jclass cls, jstring path)
{
	Request *q = malloc(sizeof *q);
	pthread_t thread;

	media_cache(env, cls);
	q->path = (*env)->NewGlobalRef(env, path);
	q->next = NULL;
	pthread_mutex_lock(&lock);
	if (tail != NULL)
		tail->next = q;
	else
		head = q;
	tail = q;
	if (!started && pthread_create(&thread, NULL, worker, NULL) == 0) {
		pthread_detach(thread);
		started = 1;
	}
	pthread_cond_signal(&wake);
	pthread_mutex_unlock(&lock);
}

/* com.cyverix.media.NativeTranscoder: the Peer lives in the Java field "long peer". */

static jfieldID peer_field(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jfieldID id = (*env)->GetFieldID(env, cls, "peer", "J");

	(*env)->DeleteLocalRef(env, cls);
	return id;
}

static Peer *get_peer(JNIEnv *env, jobject self)
{
	return (Peer *) (intptr_t) (*env)->GetLongField(env, self, peer_field(env, self));
}

JNIEXPORT jint JNICALL Java_com_cyverix_media_NativeTranscoder_close(JNIEnv *env, jobject self)
{
	Peer *p = get_peer(env, self);
	int r;

	if (p == NULL)
		return 0;
	r = peer_free(p);
	if (p->buffer != NULL)
		(*env)->DeleteGlobalRef(env, p->buffer);
	av_free(p);
	(*env)->SetLongField(env, self, peer_field(env, self), 0);
	return r;
}

JNIEXPORT jint JNICALL Java_com_cyverix_media_NativeTranscoder_init(JNIEnv *env, jobject self, jstring source, jstring encoding,
		jdouble startTime, jdouble duration, jintArray frameBuffer, jint w, jint h, jstring target)
{
	Peer *p;
	const char *src, *dst = NULL;
	int r;

	Java_com_cyverix_media_NativeTranscoder_close(env, self);
	p = av_mallocz(sizeof *p);
	(*env)->SetLongField(env, self, peer_field(env, self), (jlong) (intptr_t) p);
	if (source == NULL)
		return AVERROR(EINVAL);
	if (frameBuffer != NULL) {
		if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, frameBuffer) < w * h)
			return AVERROR(EINVAL);
		p->buffer = (*env)->NewGlobalRef(env, frameBuffer);
	}
	src = (*env)->GetStringUTFChars(env, source, NULL);
	if (target != NULL)
		dst = (*env)->GetStringUTFChars(env, target, NULL);
	r = peer_open(p, src, startTime, duration, frameBuffer != NULL, w, h, dst);
	(*env)->ReleaseStringUTFChars(env, source, src);
	if (dst != NULL)
		(*env)->ReleaseStringUTFChars(env, target, dst);
	return r;
}

JNIEXPORT jint JNICALL Java_com_cyverix_media_NativeTranscoder_oneFrame(JNIEnv *env, jobject self)
{
	Peer *p = get_peer(env, self);
	int r;

	if (p == NULL || p->in == NULL)
		return AVERROR(EINVAL);
	r = step(p);
	if (r == 0 && p->buffer != NULL)
		(*env)->SetIntArrayRegion(env, p->buffer, 0, p->w * p->h, (jint *) p->rgb);
	return r;
}

JNIEXPORT jdouble JNICALL Java_com_cyverix_media_NativeTranscoder_frameTimestamp(JNIEnv *env, jobject self)
{
	Peer *p = get_peer(env, self);

	return p != NULL ? p->ts : 0;
}

JNIEXPORT jint JNICALL Java_com_cyverix_media_NativeTranscoder_sniffVideo(JNIEnv *env, jobject self, jstring file, jobject result)
{
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	jclass cls = (*env)->GetObjectClass(env, result);
	Peer p;
	int r;

	memset(&p, 0, sizeof p);
	r = first_frame(&p, path);
	(*env)->ReleaseStringUTFChars(env, file, path);
	if (r == 0) {
		jintArray frame = (*env)->NewIntArray(env, p.w * p.h);

		(*env)->SetIntArrayRegion(env, frame, 0, p.w * p.h, (jint *) p.rgb);
		(*env)->SetDoubleField(env, result, (*env)->GetFieldID(env, cls, "duration", "D"), duration(&p));
		(*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "width", "I"), p.w);
		(*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "height", "I"), p.h);
		(*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "frame", "[I"), frame);
	}
	peer_free(&p);
	return r;
}
